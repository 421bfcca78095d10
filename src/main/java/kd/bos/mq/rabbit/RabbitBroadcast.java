/*
 * Broadcasts byte messages to every instance of the cluster through one fanout exchange named
 * after the cluster. Each registered consumer gets its own server-named queue bound to that
 * exchange and consumes it with auto-ack. Publishing goes through one shared producer channel,
 * which is created lazily and created again once it is closed.
 */
package kd.bos.mq.rabbit;

import com.rabbitmq.client.Channel;

import java.io.IOException;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.mq.broadcast.Broadcast;
import kd.bos.mq.broadcast.BroadcastService;

public class RabbitBroadcast extends Broadcast {
    protected static final String EXCHANGE_NAME = "exchange_fanout_" + Instance.getClusterName();
    protected static final String EXCHANGE_REGION = "broadcast";
    protected static final String EXCHANGE_TYPE = "fanout";
    private volatile Channel producerChannel;

    @Override
    public void registeBroadcastConsumer() {
        try {
            Channel channel = ChannelFactory.getChannel(EXCHANGE_REGION);
            channel.exchangeDeclare(EXCHANGE_NAME, EXCHANGE_TYPE);

            // A server-named queue per consumer gives every instance its own copy of each message;
            // a fanout exchange ignores the empty routing key. Declared with no arguments, the
            // queue is exclusive and auto-deleted.
            String queueName = channel.queueDeclare().getQueue();
            channel.queueBind(queueName, EXCHANGE_NAME, "");
            RabbitBroadcastConsumer consumer = new RabbitBroadcastConsumer(channel);
            channel.basicConsume(queueName, true, consumer);
        }catch (Exception e){
            throw new KDException(e, BosErrorCode.rabbitmqException, new Object[]{"can't init channel"});
        }
    }

    @Override
    public void boradcastMessage(byte[] message){
        try {
            getBoradcastProducerChannel().basicPublish(EXCHANGE_NAME, "", null, message);
        } catch (IOException e) {
            throw new KDException(e,BosErrorCode.rabbitmqException,new Object[]{"boradcast message error "});
        }

    }

    private Channel getBoradcastProducerChannel() {
        // Double-checked creation: the volatile field lets the fast path skip locking, and the
        // re-check under the lock stops two threads from both opening a channel. The lock is the
        // BroadcastService class object, so any other code that locks on it shares this lock.
        if (producerChannel == null
                || !producerChannel.isOpen()) {
            synchronized (BroadcastService.class) {
                if (producerChannel == null
                        || !producerChannel.isOpen()) {
                    try {
                        Channel channel = ChannelFactory.getChannel(EXCHANGE_REGION);
                        channel.exchangeDeclare(EXCHANGE_NAME, EXCHANGE_TYPE);
                        this.producerChannel = channel;
                    } catch (IOException e) {
                        throw new KDException(e, BosErrorCode.rabbitmqException, new Object[]{ "can't create channel"});
                    }
                }
            }
        }
        return this.producerChannel;
    }
}
