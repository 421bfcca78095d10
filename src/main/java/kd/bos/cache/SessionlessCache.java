/*
 * Contract for a cache whose values are addressed either by a bare key or by region plus key, with
 * counters, key listing and expiry. It extends Cacheable, so operations can be collected in
 * pipelined mode and sent together. Each seconds-based default method hands its count to the
 * overload that takes a TimeUnit, so an implementation only has to supply the unit-taking
 * versions.
 */
package kd.bos.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * @param <VALUE> Type of the cached value
 */

public interface SessionlessCache<VALUE> extends Cacheable {
    void put(String key, VALUE value);

    /**
     * Delegates with TimeUnit.SECONDS, so put(k, v, 60) becomes put(k, v, 60, SECONDS).
     */
    default void put(String key, VALUE value, int expireSec) {
        put(key, value, expireSec, TimeUnit.SECONDS);
    }

    void put(String key, VALUE value, int timeout, TimeUnit timeUnit);

    /**
     * The seconds count becomes expiredTime in the unit-taking overload.
     */
    default long inc(String key, int sec) {
        return inc(key, sec, TimeUnit.SECONDS);
    }


    long decr(String key, int expiredTime, TimeUnit timeUnit);

    default long decr(String key, int sec) {
        return decr(key, sec, TimeUnit.SECONDS);
    }

    long inc(String key, int expiredTime, TimeUnit timeUnit);

    void put(String region, Map<String, VALUE> keyValues);

    /**
     * The map's value type is String rather than VALUE, matching the String-typed abstract
     * overload it calls.
     */
    default void put(String region, Map<String, String> keyValue, int sec) {
        put(region, keyValue, sec, TimeUnit.SECONDS);
    }

    void put(String region, Map<String, String> keyValue, int timeout, TimeUnit timeUnit);

    void put(String region, String key, VALUE value);

    default void put(String region, String key, String value, int sec) {
        put(region, key, value, sec, TimeUnit.SECONDS);
    }

    void put(String region, String key, String value, int timeout, TimeUnit timeUnit);

    VALUE get(String key);

    VALUE get(String region, String key);

    List<VALUE> get(String region, String[] keys);

    Map<String, VALUE> getAll(String region);

    void remove(String key);

    void remove(String[] keys);

    void remove(String region, String key);

    void remove(String region, String[] keys);

    void removeType(String region);

    boolean contains(String key);

    boolean contains(String region, String key);

    List<String> getKeys(String region);

    List<String> getKeysWithPrefix(String region, String prefix);

    List<String> getKeysWithPrefix(String prefix);

    /**
     * The key-or-region argument is passed through unchanged; only the unit is supplied.
     */
    default void expireAfter(String keyOrRegion, int second) {
        expireAfter(keyOrRegion, second, TimeUnit.SECONDS);
    }

    void expireAfter(String keyOrRegion, int expiredTime, TimeUnit timeUnit);

    /**
     * to set expired time immediately
     *
     * @param keyOrRegion key
     * @param expiredTime expired time
     * @param timeUnit    time unit
     */
    void expireAfterImmediateEffect(String keyOrRegion, int expiredTime, TimeUnit timeUnit);
}
