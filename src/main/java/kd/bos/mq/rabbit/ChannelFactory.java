/*
 * Opens a new RabbitMQ channel for a region and picks the connection by server key.
 */
package kd.bos.mq.rabbit;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.rabbitmq.RabbitmqFactory;

import org.apache.log4j.Logger;

public class ChannelFactory {
    private static Logger logger = Logger.getLogger(ChannelFactory.class);

    public static Channel getChannel(String region) {
        String serverKey = getRegionServerKey(region);

        Connection con = RabbitmqFactory.getConnection(serverKey);
        try {
            return con.createChannel();
        } catch (IOException e) {
            throw new KDException(BosErrorCode.rabbitmqException, new Object[]{ "can't create channel",e});
        }
    }

    /**
     * Only whether the system property exists matters. Region "broadcast" yields key
     * "mq.server.broadcast" if that property is set, else the shared key "mq.server". The key, not
     * its value, goes to RabbitmqFactory.
     */
    private static String getRegionServerKey(String region) {
        String serverKey = "mq.server." + region;
        String server = System.getProperty(serverKey);
        if (server != null) {
            return serverKey;
        }
        return "mq.server";
    }
}
