package kd.bos.monitor.postfunction.es;

import com.alibaba.fastjson.JSONObject;

/**
 * Reads one part of a node's entry in Elasticsearch's _nodes/stats.
 */
public interface ESStats {

	void parse(String ip, JSONObject json);
}
