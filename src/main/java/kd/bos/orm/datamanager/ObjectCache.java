/*
 * Two threads that miss the same key may both compute the value, but putIfAbsent keeps the first
 * one stored, and both threads return that value.
 */
package kd.bos.orm.datamanager;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.IFunction;

/**
 * 对象缓存：按键缓存第一次计算得到的值。
 */
public final class ObjectCache<K, V> {
	private ConcurrentHashMap<K, V> map = new ConcurrentHashMap<K, V>();

	public static <K, V> ObjectCache<K, V> create() {
		return new ObjectCache<K, V>();
	}

	public V getOrAdd(K key, IFunction<K, V> addHandle) {
		V value = map.get(key);
		if (value == null) {
			value = addHandle.apply(key);
			V old = map.putIfAbsent(key, value);
			if (old != null) {
				value = old;
			}
		}
		return value;
	}
}
