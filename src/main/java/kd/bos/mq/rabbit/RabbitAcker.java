/*
 * Settles one RabbitMQ delivery as ack, deny (reject with requeue) or discard (reject without
 * requeue). The first call wins and later calls do nothing. With autoAck only the state is
 * recorded and no broker call is made.
 */
package kd.bos.mq.rabbit;

import com.rabbitmq.client.Channel;

import java.io.IOException;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.MessageAcker;

public class RabbitAcker implements MessageAcker {
	private Channel channel;
	private boolean autoAck;
	/**
	 * Counts settle calls; above zero means the delivery is settled, even if the broker call that
	 * followed threw.
	 */
	private int visitStatus = 0;
	private int ackStatus = 0; //0:未确认`, 1：确认`, 2：deny`,3:discard
	/**
	 * Set by RabbitConsumer for transactional messages and run only after a successful manual
	 * basicAck.
	 */
	RabbitConsumer.AckedCallBack ackedCallback;
	public RabbitAcker(Channel channel, boolean autoAck) {
		this.channel = channel;
		this.autoAck = autoAck;
	}
    protected void setAckedCallBack(RabbitConsumer.AckedCallBack ackedCallback) {
        this.ackedCallback = ackedCallback;
    }
	public boolean hasDone(){
		return this.visitStatus > 0;
	}
	@Override
	public void ack(String messageId) {
		if(visitStatus++ > 0) { //已处理过
			return;
		}
		ackStatus = 1;
		if (!autoAck) {
			// messageId must be the decimal delivery tag, as RabbitConsumer passes it; other text
			// makes Long.parseLong throw.
			long deliveryTag = toTag(messageId);
			try {
				channel.basicAck(deliveryTag, false); // multiple must be false
				if (ackedCallback != null)
					ackedCallback.call();
			} catch (IOException e) {
				throw new KDException(BosErrorCode.rabbitmqException, new Object[]{ "can't ack the message " + deliveryTag,e});
			}
		}
	}

	private long toTag(String messageId) {
		return Long.parseLong(messageId);
	}

	@Override
	public void deny(String messageId) {
		if(visitStatus++ > 0) {
			return;
		}
		ackStatus = 2;
		if (!autoAck) {
			long deliveryTag = toTag(messageId);
			try {
				channel.basicReject(deliveryTag, true); // requeue
			} catch (IOException e) {
				throw new KDException(BosErrorCode.rabbitmqException, new Object[]{ "can't deny the message " + deliveryTag,e});
			}
		}
	}

	@Override
	public void discard(String messageId) {
		if(visitStatus++ > 0) {
			return;
		}
		ackStatus = 3;
		if (!autoAck) {
			long deliveryTag = toTag(messageId);
			try {
				channel.basicReject(deliveryTag, false); // no requeue
			} catch (IOException e) {
				throw new KDException(BosErrorCode.rabbitmqException, new Object[]{ "can't discard the message " + deliveryTag,e});
			}
		} 
	}
	/**
	 * Read by RabbitConsumer to keep the repeat count of requeued messages.
	 */
	public boolean isDenied() {
		return ackStatus == 2;
	}

}
