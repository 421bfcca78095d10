package kd.bos.metric.reporter.cloudmetric.measurements;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * One metric value: category, name, tags (dimension values), the value and its time in epoch
 * milliseconds.
 */
public class Measure {
	private final String category;
	private final String name;
	private final Map<String, String> tags;
	private final Number value;
	private final long timestamp;

	public Measure(String category, String name, Map<String, String> tags, Number value, long timestamp) {
		this.category = category;
		this.name = name;
		this.tags = tags == null ? Collections.<String, String>emptyMap() : tags;
		this.value = value;
		this.timestamp = timestamp;
	}

	public String getCategory() {
		return category;
	}

	public String getName() {
		return name;
	}

	public Map<String, String> getTags() {
		return tags;
	}

	public Number getValue() {
		return value;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * e.g. {"category":"jvm","name":"heap.used","tags":{"host":"a"},"value":12,"timestamp":1500000000000}
	 */
	public String toJson() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("category", category);
		map.put("name", name);
		map.put("tags", tags);
		map.put("value", value);
		map.put("timestamp", timestamp);
		return JSON.toJSONString(map);
	}
}
