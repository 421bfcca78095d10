/*
 * Wraps a RabbitMQ channel so callers can publish any body to one fixed queue through the default
 * exchange, optionally inside a broker transaction. Each publish builds a Message envelope holding
 * the body, a new MQ request context and a random inner id, then serializes it with MessageSerde
 * and sends the bytes. The database-transaction variant first records a generated transaction tag
 * through TranscationSupport under a route key and stamps the same tag and key on the message.
 * close() releases the channel.
 */
package kd.bos.mq.rabbit;

import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.PublisherSupport;
import kd.bos.mq.support.TranscationSupport;

import org.apache.commons.lang.math.RandomUtils;

public class RabbitPublisher extends PublisherSupport {
    private static Log logger = LogFactory.getLog(RabbitPublisher.class);

    private Channel channel;
    private String queueName;

    /**
     * The transactional flag goes to PublisherSupport; the channel and queue name are reused by
     * every later publish and by the begin, commit and rollback hooks.
     */
    public RabbitPublisher(Channel channel, String queueName, boolean transactional) {
        super(transactional);
        this.channel = channel;
        this.queueName = queueName;
    }

    @Override
    protected void _beginTrans() {
        try {
            this.channel.txSelect();
        } catch (IOException e) {
            throw new KDException(BosErrorCode.rabbitmqException, new Object[] { "can't begin transaction", e });
        }
    }

    @Override
    protected void _commitTrans() {
        try {
            this.channel.txCommit();
        } catch (IOException e) {
            throw new KDException(BosErrorCode.rabbitmqException, new Object[] { "can't commit transaction", e });
        }
    }

    @Override
    protected void _rollbackTrans() {
        try {
            this.channel.txRollback();
        } catch (IOException e) {
            throw new KDException(BosErrorCode.rabbitmqException, new Object[] { "can't rollback transaction", e });
        }
    }

    @Override
    public void publish(byte[] message) {
        publish0(message);
    }

    @Override
    public void publish(String message) {
        publish0(message);
    }

    @Override
    public void publish(Object message) {
        publish0(message);
    }

    @Override
    public void publishInDbTranscation(String routKey, Object message) {
        // A route key already written in the current database transaction takes precedence over
        // the caller's routKey, which is used only when TX reports none.
        String writtenRouteKey = TX.getWrittenRouteKey();
        publish0(message, null, true, writtenRouteKey != null ? writtenRouteKey : routKey);
    }

    private void publish0(Object message) {
        publish0(message, null, false, null);
    }

    /**
     * The callers here always pass a null consumeSynchronizeTag; routeKey is read only when
     * indbtrans is true.
     */
    private void publish0(Object body, String consumeSynchronizeTag, boolean indbtrans, String routeKey) {
        try {
            Message message = toMessage(body);
            message.setConsumeSynchronizeTag(consumeSynchronizeTag);
            if (indbtrans) {
                // A null route key fails here, before any tag row is written or any message is
                // sent.
                if (routeKey == null) {
                    throw new KDException(BosErrorCode.sQLConnection, new Object[] { "routKey can not be null" });
                }
                // The tag is 25 characters of a random UUID string: it drops the first character
                // and stops before index 26.
                String xid = UUID.randomUUID().toString().substring(1, 26);
                // The tag row is inserted before the send, so if basicPublish then throws
                // IOException the row stays and a KDException is raised.
                TranscationSupport.instance().insert(routeKey, xid);
                message.setTranscationTag(xid);
                message.setRouteKey(routeKey);
            }
            byte[] bytes = MessageSerde.get().encode(message);
            // An empty exchange name selects the default exchange, which routes by queue name; no
            // message properties are set.
            this.channel.basicPublish("", this.queueName, null, bytes);
        } catch (IOException e) {
            throw new KDException(BosErrorCode.rabbitmqException, new Object[] { "can't publish", e });
        }
    }

    private Message toMessage(Object body) {
        Message message = new Message();
        message.setBody(body);
        RequestContext rc = RequestContextCreator.createForMQ();
        message.setRequestContext(rc);
        // The inner id is a random long rather than a sequence, so ids carry no ordering.
        long msgid = RandomUtils.nextLong();
        message.setInnerId(msgid);
        return message;
    }

    /**
     * Failures while closing are only logged, so close never throws.
     */
    @Override
    public void close() {
        try {
            this.channel.close();
        } catch (Exception e) {
            logger.error(e);
        }
    }
}
