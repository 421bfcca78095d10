/*
 * Creates RabbitMQ publishers for configured queues. Both entry points resolve the queue's real
 * name and then share _createPublisher, which opens a channel for the region, declares the queue
 * when needed and wraps the channel in a RabbitPublisher carrying the queue's transactional flag.
 * The simple variant requires the queue to be configured already, while the appid variant
 * registers the definition for that appid first.
 */
package kd.bos.mq.rabbit;

import com.rabbitmq.client.Channel;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.QueueManager;

import org.apache.log4j.Logger;

public class RabbitFactory extends MQFactory {
    private static Logger logger = Logger.getLogger(RabbitFactory.class);

    @Override
    public MessagePublisher createSimplePublisher(String region, String queueName) {
        if (region == null) {
            throw new KDException(BosErrorCode.rabbitmqConfiguration, new Object[]{"region cann`t been null: " + region + "/" + queueName});
        }
        String queueRealName = QueueManager.getRealQueueName(region, queueName);
        // The definition is looked up by the real name, and a miss throws a configuration error
        // before any channel is opened.
        QueueDef def = QueueManager.getQueueDefWithRealQueueName(region, queueRealName);
        if (def == null) {
            throw new KDException(BosErrorCode.rabbitmqConfiguration, new Object[]{"queue not configured for " + region + "/" + queueName});
        }

        return _createPublisher(region, queueRealName, def);
    }

    /**
     * Each publisher gets its own channel, and the queue is declared first when needed. Any
     * failure is logged and rethrown as KDException.
     */
    private MessagePublisher _createPublisher(String region, String queueName, QueueDef def) {
        // The channel is obtained outside the try, so a failure here leaves nothing to close.
        Channel channel =ChannelFactory.getChannel(region);

        boolean transactional = def.isTransactional();

        try {
            QueueManager.declareIfNeed(channel, region, queueName, def.getMaxQueueLength());
            return new RabbitPublisher(channel, queueName, transactional);
        } catch (Throwable t) {
            logger.error("RabbitFactory.createSimplePublisher error",t);
            // No publisher will own the channel after a failure, so it is closed here; a close
            // error is only logged so the original failure is what gets thrown.
            try {
                channel.close();
            } catch (Throwable closeError) {
                logger.error("RabbitFactory.createSimplePublisher close channel error", closeError);
            }
            throw new KDException(t, BosErrorCode.rabbitmqException, new Object[]{"error when create publisher"});
        }
    }

    @Override
    public MessagePublisher $createPublisherWithAppid(String region, QueueDef def, String appid) {
        String queueRealName = QueueManager.getRealQueueNameWithAppid(region, def.getName(), appid); //用真实queueName`
        QueueManager._$defineQueue(region, def, appid); //再次定义realName的队列, 保证一定存在。
        return _createPublisher(region, queueRealName, def);
    }
}
