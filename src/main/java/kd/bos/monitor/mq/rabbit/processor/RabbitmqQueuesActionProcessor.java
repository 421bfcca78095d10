/*
 * Lists the queues of a vhost through the RabbitMQ management API. getApi builds a paged, filtered
 * and optionally sorted /api/queues request from the action. buildJson reduces the response to a
 * page object whose items carry name, total, ready, unacknowledged, vhost and state. It handles a
 * bare array, an object with an error key, and a paged object.
 */
package kd.bos.monitor.mq.rabbit.processor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.monitor.mq.rabbit.Action;
import kd.bos.monitor.mq.rabbit.RabbitmqAction;
import kd.bos.monitor.mq.rabbit.action.RabbitmqQueuesAction;

@Action(RabbitmqQueuesAction.class)
public class RabbitmqQueuesActionProcessor extends AbstractRabbitmqActionProcessor {

    @Override
    String getApi(RabbitmqAction mqAction) {
        RabbitmqQueuesAction action = (RabbitmqQueuesAction)mqAction;
        // With vhost "%2F", page 1, page size 20 and name "order", this yields
        // "/api/queues/%2F?page=1&page_size=20&name=order". The values are concatenated as given.
        String api = "/api/queues/" + action.getVhost()
                + "?page=" + action.getPage()
                + "&page_size=" + action.getPageSize()
                + "&name=" + action.getName();
        // sort_reverse is the inverse of the asc flag: "asc" gives false, and any other value,
        // null included, gives true.
        String asc = "asc".equals(action.getAsc()) ? "false" : "true";
        // An empty sort string omits both sort parameters. For sort "messages" and asc "asc", the
        // code appends "&sort=messages&sort_reverse=false".
        if (!"".equals(action.getSort())) {
            api += "&sort=" + action.getSort() + "&sort_reverse=" + asc;
        }
        System.out.println(api);
        return api;
    }

    @Override
    String buildJson(String result) {
        result = result.trim();
        boolean isArray = false;
        // A leading bracket after trimming marks an unpaged array response.
        if(result.startsWith("[")){
            isArray = true;
        }

        if(isArray){
            JSONArray itemsArray = JSONObject.parseArray(result);
            JSONArray nArray = new JSONArray();
            for (int i = 0; i < itemsArray.size(); i++) {
                JSONObject queueitem = (JSONObject) itemsArray.get(i);
                String total = queueitem.getString("messages");
                String messages_ready = queueitem.getString("messages_ready");
                String messages_unacknowledged = queueitem.getString("messages_unacknowledged");
                String vhost = queueitem.getString("vhost");
                String name = queueitem.getString("name");
                String state = queueitem.getString("state");
                JSONObject nitem = new JSONObject();
                nitem.put("name", name);
                nitem.put("total", total);
                nitem.put("ready", messages_ready);
                nitem.put("unacknowledged", messages_unacknowledged);
                nitem.put("vhost", vhost);
                nitem.put("state", state);
                nArray.add(nitem);
            }
            // The array is presented as a single page. Both counts equal the element count, so 7
            // queues give item_count 7 and total_count 7, and page_count and page_size are fixed
            // at 1.
            JSONObject nobject = new JSONObject();
            nobject.put("item_count", nArray.size());
            nobject.put("total_count", nArray.size());
            nobject.put("page_count", 1);
            nobject.put("page_size", 1);
            nobject.put("items", nArray);
            return nobject.toJSONString();
        }

        JSONObject sobject = JSONObject.parseObject(result);

        // An error object becomes an empty page with zero counts, so the caller still receives the
        // same shape as on success.
        if (sobject.containsKey("error")) {
            JSONObject nobject = new JSONObject();
            nobject.put("item_count", 0);
            nobject.put("total_count", 0);
            nobject.put("page_count", 1);
            nobject.put("page_size", 1);

            JSONArray nArray = new JSONArray();
            nobject.put("items", nArray);
            return nobject.toJSONString();
        }

        // The paging counts are copied from the response as strings, unlike the integer counts in
        // the other two branches.
        final String item_count = sobject.getString("item_count");
        final String total_count = sobject.getString("total_count");
        final String page_count = sobject.getString("page_count");
        final String page_size = sobject.getString("page_size");
        JSONArray itemsArray = sobject.getJSONArray("items");

        final JSONObject nobject = new JSONObject();
        nobject.put("item_count", item_count);
        nobject.put("total_count", total_count);
        nobject.put("page_count", page_count);
        nobject.put("page_size", page_size);

        JSONArray nArray = new JSONArray();
        // Each queue is projected onto the same six fields as in the array branch. messages is
        // renamed to total, and messages_ready and messages_unacknowledged become ready and
        // unacknowledged.
        for (int i = 0; i < itemsArray.size(); i++) {
            final JSONObject queueitem = (JSONObject) itemsArray.get(i);
            String total = queueitem.getString("messages");
            String messages_ready = queueitem.getString("messages_ready");
            String messages_unacknowledged = queueitem.getString("messages_unacknowledged");
            String vhost = queueitem.getString("vhost");
            String name = queueitem.getString("name");
            String state = queueitem.getString("state");
            final JSONObject nitem = new JSONObject();
            nitem.put("name", name);
            nitem.put("total", total);
            nitem.put("ready", messages_ready);
            nitem.put("unacknowledged", messages_unacknowledged);
            nitem.put("vhost", vhost);
            nitem.put("state", state);
            nArray.add(nitem);
        }
        nobject.put("items", nArray);

        return nobject.toJSONString();
    }
}
