/*
 * Holds named options in a map. getBoolean falls back to the default when a key is missing or
 * mapped to null, and throws ClassCastException for a non-Boolean value.
 */
package kd.bos.algo;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Named options handed to an operation.
 */
public class Hint implements Serializable {
	private static final long serialVersionUID = 1L;

	private HashMap<String, Object> map = new HashMap<>();

	public void put(String key, Object value) {
		map.put(key, value);
	}

	public Object get(String key) {
		return map.get(key);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		Object v = map.get(key);
		return v == null ? defaultValue : (Boolean) v;
	}
}
