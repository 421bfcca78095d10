/*
 * Reads one queue from the management API and reduces it to a small summary with renamed counters.
 * getApi builds the path from the action's vhost and queue name. buildJson either turns the reply
 * into the summary or passes an error reply through unchanged.
 */
package kd.bos.monitor.mq.rabbit.processor;

import com.alibaba.fastjson.JSONObject;

import kd.bos.monitor.mq.rabbit.Action;
import kd.bos.monitor.mq.rabbit.RabbitmqAction;
import kd.bos.monitor.mq.rabbit.action.RabbitmqQueueDetailAction;

@Action(RabbitmqQueueDetailAction.class)
public class RabbitmqQueueDetailActionProcessor extends AbstractRabbitmqActionProcessor {

    @Override
    String getApi(RabbitmqAction mqAction) {
        RabbitmqQueueDetailAction action = (RabbitmqQueueDetailAction) mqAction;
        // The parts are joined as given, so a null vhost or queue name puts the text "null" into
        // the path.
        return "/api/queues/" + action.getVhost() + "/" + action.getQueueName();
    }

    @Override
    String buildJson(String result) {
        JSONObject queue = JSONObject.parseObject(result.trim());
        // A reply that has an "error" key is returned whole, so callers see the broker's own error
        // object rather than a summary full of nulls.
        if (queue.containsKey("error")) {
            return queue.toJSONString();
        }
        JSONObject nitem = new JSONObject();
        nitem.put("name", queue.getString("name"));
        nitem.put("vhost", queue.getString("vhost"));
        nitem.put("state", queue.getString("state"));
        // Counters are renamed here: messages becomes total and messages_ready becomes ready.
        // getString turns each number into text, so 42 becomes "42".
        nitem.put("total", queue.getString("messages"));
        nitem.put("ready", queue.getString("messages_ready"));
        nitem.put("unacknowledged", queue.getString("messages_unacknowledged"));
        nitem.put("consumers", queue.getString("consumers"));
        nitem.put("durable", queue.getString("durable"));
        nitem.put("node", queue.getString("node"));
        return nitem.toJSONString();
    }
}
