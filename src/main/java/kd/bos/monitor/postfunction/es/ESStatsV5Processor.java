/*
 * Walks an Elasticsearch nodes-stats JSON reply and hands each node's ip and thread_pool section
 * to the ESStats registered under "thread_pool", which records the bulk pool figures.
 */
package kd.bos.monitor.postfunction.es;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ESStatsV5Processor implements ESStatsProcessor{
    /**
     * Shared by all instances and filled once when the class loads; parse only looks up the
     * "thread_pool" entry.
     */
    private static Map<String, ESStats> map = new HashMap<>();
    static {
        map.put("thread_pool", new ThreadPoolBulkStats());
    }

    @Override
    public void parse(JSONObject json) {
        JSONObject _nodes = json.getJSONObject("_nodes");
        int total = _nodes.getInteger("total");
        int successful = _nodes.getInteger("successful");
        // Nodes are read only when at least one node answered; with successful 0 the call does
        // nothing.
        if (successful > 0){
            JSONObject nodes = json.getJSONObject("nodes");
            nodes.keySet().forEach((x) -> {
                JSONObject node = nodes.getJSONObject(x);
                String ip = node.getString("ip");
                JSONObject threadpool = node.getJSONObject("thread_pool");
                map.get("thread_pool").parse(ip, threadpool);
            });
        }

    }
}
