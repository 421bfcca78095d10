package kd.bos.algo.util;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Name to index map of a RowMeta; lookups may add entries while other threads read.
 */
public class StringIntMap implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ConcurrentHashMap<String, Integer> map;

	public StringIntMap(int capacity) {
		this.map = new ConcurrentHashMap<>(Math.max(capacity, 1));
	}

	public void put(String key, int value) {
		map.put(key, value);
	}

	/**
	 * -1 when the key is absent.
	 */
	public int get(String key) {
		Integer value = map.get(key);
		return value == null ? -1 : value;
	}
}
