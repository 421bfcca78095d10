package kd.bos.monitor.postfunction.es;

import com.alibaba.fastjson.JSONObject;

/**
 * 表示监控ES的某项业务指标，比如： <br>
 * ES集群监控，ES bulk线程池监控，ES JVM监控等。<br>
 * ESStatsProcessor的子类通过获取到ES的某项监控指标实现ES性能监控。
 */
public interface ESStatsProcessor {
    /**
     * 接收ES某项指标json，根据要监控的ES指标各自实现。
     *
     */
    void parse(JSONObject json);
}
