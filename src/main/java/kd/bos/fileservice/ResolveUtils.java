package kd.bos.fileservice;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Turns the upload arguments into the JSON header sent to the file server, and its JSON reply back into a map.
 */
public class ResolveUtils {

	public static String resolveJson(Map<String, String> map) {
		return JSON.toJSONString(map);
	}

	public static Map<String, String> resolveJson(String json) {
		Map<String, String> map = new HashMap<String, String>();
		JSONObject obj = JSON.parseObject(json);
		for (Map.Entry<String, Object> e : obj.entrySet()) {
			map.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
		}
		return map;
	}
}
