/*
 * Lists the broker's nodes from /api/nodes and cuts each node down to a fixed set of resource
 * fields. getApi supplies the endpoint path, and buildJson reshapes the reply text into a JSON
 * array string.
 */
package kd.bos.monitor.mq.rabbit.processor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.monitor.mq.rabbit.Action;
import kd.bos.monitor.mq.rabbit.RabbitmqAction;
import kd.bos.monitor.mq.rabbit.action.RabbitmqNodesAction;

@Action(RabbitmqNodesAction.class)
public class RabbitmqNodesActionProcessor extends AbstractRabbitmqActionProcessor {

    /**
     * Only these keys are copied, in this order; adding a key here adds it to every node in the
     * output.
     */
    private static final String[] FIELDS = { "name", "type", "running", "uptime", "mem_used", "mem_limit",
            "fd_used", "fd_total", "sockets_used", "sockets_total", "proc_used", "proc_total", "disk_free",
            "disk_free_limit" };

    @Override
    String getApi(RabbitmqAction mqAction) {
        return "/api/nodes";
    }

    @Override
    String buildJson(String result) {
        // The body must be a JSON array; an empty array yields "[]".
        JSONArray nodes = JSONObject.parseArray(result.trim());
        JSONArray nArray = new JSONArray();
        for (int i = 0; i < nodes.size(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            JSONObject nitem = new JSONObject();
            for (String field : FIELDS) {
                // A field the node lacks is put as null, and fastjson's default serialization then
                // leaves it out of the output text.
                nitem.put(field, node.get(field));
            }
            nArray.add(nitem);
        }
        return nArray.toJSONString();
    }
}
