package kd.bos.cache;

import java.util.Map;

/**
 * Cache for one region and type, obtained from CacheFactory.
 */
public interface LocalMemoryCache {
	/**
	 * put object to local cache
	 *
	 * @param key    string
	 * @param object object
	 */
	void put(String key, Object object);

	/**
	 * get local cache
	 *
	 * @param key string
	 * @return object
	 */
	Object get(String key);

	Map<String, Object> get(String... keys);

	/**
	 * Varargs, so ModifyCachedValue can pass a whole key array in one call.
	 */
	void remove(String... keys);

	void removeMapFields(String key, String... keys);

	/**
	 * to see if cache exists
	 *
	 * @param key string
	 * @return boolean
	 */
	boolean contains(String key);

	/**
	 * clear all data for current cache
	 */
	void clear();

}
