/*
 * Turns the bulk section of an Elasticsearch node's thread_pool stats into gauges, one set per
 * node. parse pulls threads, queue, active, rejected and completed and hands them to setMetric,
 * which stores them in a static per-node map. On a node's first report, gauges registered with
 * MetricSystem read that map each time they are sampled, so later reports only overwrite the
 * stored values.
 */
package kd.bos.monitor.postfunction.es;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.metric.MetricSystem;

public class ThreadPoolBulkStats implements ESStats {
    /**
     * Keyed by node address with ':' turned into '-'; each inner map holds the latest five figures
     * under fixed names and is read by the gauge lambdas.
     */
    private static Map<String, Map<String, Object>> pools = new ConcurrentHashMap<>();

    public static Map<String, Map<String, Object>> getPools() {
        return pools;
    }

    public ThreadPoolBulkStats() {

    }

    @Override
    public void parse(String ip, JSONObject threadpool) {
        JSONObject bulk = threadpool.getJSONObject("bulk");
        int threads = bulk.getInteger("threads");
        int queue = bulk.getInteger("queue");
        int active = bulk.getInteger("active");
        long rejected = bulk.getLong("rejected");
        long completed = bulk.getLong("completed");

        setMetric(ip, threads, queue, active, rejected, completed);
    }

    /**
     * Synchronized so the check-then-register below runs once per address even when several
     * threads report the same node.
     */
    public static synchronized void setMetric(String url, int threads, int queue, int active, long rejected, long completed){
        String metricUrl = url.indexOf(":")>=0? url.replaceAll(":", "-"): url;
        if(!pools.containsKey(metricUrl)){
            pools.put(metricUrl, new ConcurrentHashMap<>());
            try {
                MetricSystem.registerGauge("kd.metrics.es.threadpool.bulk.threads." + metricUrl,
                        () -> pools.get(metricUrl).containsKey("threads")? pools.get(metricUrl).get("threads"): 0);
                MetricSystem.registerGauge("kd.metrics.es.threadpool.bulk.active." + metricUrl,
                        () -> pools.get(metricUrl).containsKey("active")? pools.get(metricUrl).get("active"): 0);
                MetricSystem.registerGauge("kd.metrics.es.threadpool.bulk.queue." + metricUrl,
                        () -> pools.get(metricUrl).containsKey("queue")? pools.get(metricUrl).get("queue"): 0);
                MetricSystem.registerGauge("kd.metrics.es.threadpool.bulk.rejected." + metricUrl,
                        () -> pools.get(metricUrl).containsKey("rejected")? pools.get(metricUrl).get("rejected"): 0);
                MetricSystem.registerGauge("kd.metrics.es.threadpool.bulk.completed." + metricUrl,
                        () -> pools.get(metricUrl).containsKey("completed")? pools.get(metricUrl).get("completed"): 0);
            }catch (Throwable e){
                // A failed registration is only printed; the map entry already exists, so
                // registration is not tried again for this address.
                e.printStackTrace();
            }

        }
        // Values are replaced, not added up, so rejected and completed hold whatever the node
        // reported last.
        pools.get(metricUrl).put("threads", threads);
        pools.get(metricUrl).put("active", active);
        pools.get(metricUrl).put("queue", queue);
        pools.get(metricUrl).put("rejected", rejected);
        pools.get(metricUrl).put("completed", completed);
    }



}
