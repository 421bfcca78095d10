package kd.bos.mq.rabbit;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import kd.bos.mq.broadcast.MessageRecive;

/**
 * 本节点的广播队列消费者, 每条广播交给 MessageRecive 执行
 */
public class RabbitBroadcastConsumer extends DefaultConsumer {

	public RabbitBroadcastConsumer(Channel channel) {
		super(channel);
	}

	@Override
	public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
		try {
			MessageRecive.instance().onMessage(body);
		} catch (Throwable t) {
			// A failed broadcast is logged, so the channel stays open for the next one.
			ExceptionLogger.log("MQError:consume broadcast message error", t);
		}
	}

}
