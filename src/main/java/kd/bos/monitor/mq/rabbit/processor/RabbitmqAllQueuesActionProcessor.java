package kd.bos.monitor.mq.rabbit.processor;

import kd.bos.monitor.mq.rabbit.Action;
import kd.bos.monitor.mq.rabbit.RabbitmqAction;
import kd.bos.monitor.mq.rabbit.action.RabbitmqAllQueuesAction;

/**
 * Every queue of the vhost (of all vhosts when none is given) in one list.
 */
@Action(RabbitmqAllQueuesAction.class)
public class RabbitmqAllQueuesActionProcessor extends RabbitmqQueuesActionProcessor {

    @Override
    String getApi(RabbitmqAction mqAction) {
        String vhost = ((RabbitmqAllQueuesAction) mqAction).getVhost();
        return vhost == null ? "/api/queues" : "/api/queues/" + vhost;
    }
}
