/*
 * Per-thread key/value cache: each thread gets its own instance from a ThreadLocal, and all static
 * methods act on the current thread's map. get with a loader fills missing entries on demand.
 * clear discards the thread's instance, so the next access creates a fresh, empty one.
 */
package kd.bos.cache;

import java.io.Closeable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.util.ThreadLocals;

public class ThreadCache implements Closeable {

	private static ThreadLocal<ThreadCache> th = ThreadLocals.create(() -> new ThreadCache());

	public static ThreadCache current() {
		return th.get();
	}
	
	public static void clear() {
		th.remove();
	}

	public static void put(Object key, Object value) {
		current().map.put(key, value);
	}

	public static Object get(Object key) {
		return current().map.get(key);
	}

	public static <T> T get(Object key, CacheLoader<T> loader) {
		return get(key, loader, true);
	}

	public static <T> T get(Object key, CacheLoader<T> loader, boolean putToCache) {
		@SuppressWarnings("unchecked")
		T value = (T) current().map.get(key);
		// An absent key and a null value look the same here, so a loader that returns null runs
		// again on every lookup.
		if (value == null) {
			value = loader.load();
			// The null check also matters because ConcurrentHashMap rejects null values.
			if (value != null && putToCache) {
				put(key, value);
			}
		}
		return value;
	}

	public static void remove(Object key) {
		current().map.remove(key);
	}

	public static boolean exists(Object key) {
		return current().map.containsKey(key);
	}

	private ThreadCache() {

	}

	private Map<Object, Object> map = new ConcurrentHashMap<>();

	@Override
	public void close() {
		map = null;
	}
}
