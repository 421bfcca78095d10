/*
 * Lists virtual hosts from /api/vhosts with their message counts, renaming the counters the same
 * way the queue detail processor does. For each entry, buildJson keeps only the name and three
 * counters and returns them as a JSON array string.
 */
package kd.bos.monitor.mq.rabbit.processor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.monitor.mq.rabbit.Action;
import kd.bos.monitor.mq.rabbit.RabbitmqAction;
import kd.bos.monitor.mq.rabbit.action.RabbitmqVhostsAction;

@Action(RabbitmqVhostsAction.class)
public class RabbitmqVhostsActionProcessor extends AbstractRabbitmqActionProcessor {

    @Override
    String getApi(RabbitmqAction mqAction) {
        return "/api/vhosts";
    }

    @Override
    String buildJson(String result) {
        // Expects a JSON array body; an empty array gives "[]".
        JSONArray vhosts = JSONObject.parseArray(result.trim());
        JSONArray nArray = new JSONArray();
        for (int i = 0; i < vhosts.size(); i++) {
            JSONObject vhost = vhosts.getJSONObject(i);
            JSONObject nitem = new JSONObject();
            nitem.put("name", vhost.getString("name"));
            // getString turns a numeric count into text; when a vhost has no such count the value
            // is null, and the default serialization leaves it out.
            nitem.put("total", vhost.getString("messages"));
            nitem.put("ready", vhost.getString("messages_ready"));
            nitem.put("unacknowledged", vhost.getString("messages_unacknowledged"));
            nArray.add(nitem);
        }
        return nArray.toJSONString();
    }
}
