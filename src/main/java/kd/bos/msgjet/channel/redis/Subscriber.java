package kd.bos.msgjet.channel.redis;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgReceiveListener;

import redis.clients.jedis.JedisPubSub;

/**
 * Passes each message of the subscribed Redis channel to the receiver.
 */
public class Subscriber extends JedisPubSub {

	private static Log log = LogFactory.getLog(Subscriber.class);

	private MsgReceiveListener reciver;

	public void setReciver(MsgReceiveListener reciver) {
		this.reciver = reciver;
	}

	@Override
	public void onMessage(String channel, String message) {
		// A failing receiver is logged, so the subscription keeps running.
		try {
			reciver.recive(message);
		} catch (Throwable t) {
			log.error("msgjet receive message error: ", t);
		}
	}
}
