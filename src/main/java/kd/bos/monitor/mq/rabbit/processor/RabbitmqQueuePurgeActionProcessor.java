/*
 * Builds the management API path to one queue's contents from the action's vhost and queue name.
 */
package kd.bos.monitor.mq.rabbit.processor;

import kd.bos.monitor.mq.rabbit.Action;
import kd.bos.monitor.mq.rabbit.RabbitmqAction;
import kd.bos.monitor.mq.rabbit.action.RabbitmqQueuePurgeAction;

@Action(RabbitmqQueuePurgeAction.class)
public class RabbitmqQueuePurgeActionProcessor extends AbstractRabbitmqDeleteActionProcessor {

    @Override
    String getApi(RabbitmqAction mqAction) {
        RabbitmqQueuePurgeAction action = (RabbitmqQueuePurgeAction) mqAction;
        return "/api/queues/" + action.getVhost() + "/" + action.getQueueName() + "/contents";
    }

    @Override
    String buildJson(String result) {
        // The reply is not parsed here, so an empty or error reply reaches the caller exactly as
        // it came.
        return result;
    }
}
