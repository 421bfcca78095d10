/*
 * Implements the processor contract with a parse that ignores its input.
 */
package kd.bos.monitor.postfunction.es;

import com.alibaba.fastjson.JSONObject;

public class JvmStats implements ESStatsProcessor {
    @Override
    public void parse(JSONObject json) {
    }
}
