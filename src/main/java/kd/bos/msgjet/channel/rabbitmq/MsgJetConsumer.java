/*
 * RabbitMQ consumer that decodes each delivered body as UTF-8 and passes the text to a
 * MsgReceiveListener, which fans it out to the registered receivers. setReciver must be called
 * before deliveries arrive.
 */
package kd.bos.msgjet.channel.rabbitmq;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.nio.charset.Charset;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgReceiveListener;

public class MsgJetConsumer extends DefaultConsumer {

	private static Log log =LogFactory.getLog(MsgJetConsumer.class);
	private MsgReceiveListener listener;
	
	public MsgJetConsumer(Channel channel) {
		super(channel);
	}

	@Override
	public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
			throws IOException {
		// Catching Throwable keeps a failing receiver from propagating into the RabbitMQ client.
		// The error is only logged, and the base handler still runs.
		try{
			this.listener.recive(new String(body, Charset.forName("UTF-8")));
		}catch(Throwable ex){
			log.error("MsgJetConsumer consum message error: ", ex);
		}
		super.handleDelivery(consumerTag, envelope, properties, body);
	}

	public void setReciver(MsgReceiveListener reciver) {
		this.listener =reciver;
	}

}
