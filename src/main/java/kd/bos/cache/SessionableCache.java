/*
 * Contract for caches partitioned by region, with put, get, remove, key listing and expiry per
 * region; CacheFactoryImpl passes a session id as the region when a session is destroyed.
 */
package kd.bos.cache;

import java.util.List;
import java.util.Map;

public interface SessionableCache<KEY, VALUE> {

    void put(String region, KEY key, VALUE value);

    void put(String region, Map<String, VALUE> keyValues);

    VALUE get(String region, KEY key);

    List<VALUE> get(String region, KEY[] keys);

    Map<KEY, VALUE> getAll(String region);

    void remove(String region, KEY key);

    void remove(String region, KEY[] keys);

    void remove(String region);

    boolean contains(String region, KEY key);

    List<KEY> getKeys(String region);

    List<KEY> getKeysWithPrefix(String region, String prefix);

    void expireAfter(String region, int second);

}
