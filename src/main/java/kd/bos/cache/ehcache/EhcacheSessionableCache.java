/*
 * Keeps one Ehcache cache per session id. A session's cache is created lazily by its first read or
 * write and dropped by remove(sessionId). Each session cache has its own CacheManager from
 * EhcacheFactory, is limited to 100 MB of heap, and expires entries left idle for 36000 seconds
 * (ten hours). cacheMap holds the caches and managerMap holds the managers that must be closed,
 * both keyed by session id.
 */
package kd.bos.cache.ehcache;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.LocalSessionableCache;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.MemoryUnit;

public class EhcacheSessionableCache implements LocalSessionableCache {
    private Map<String, Cache<String, Object>> cacheMap = new ConcurrentHashMap<>();
    private Map<String, CacheManager> managerMap = new ConcurrentHashMap<>();

    /**
     * Double-checked creation. The unlocked get serves the common hit, and the second check under
     * the lock stops two threads from both creating a cache and manager for the same id.
     */
    private Cache<String, Object> getCache(String sessionId) {
        String region = sessionId;
        Cache<String, Object> cache = cacheMap.get(region);
        if (cache == null) {
            synchronized (cacheMap) {
                cache = cacheMap.get(region);
                if (cache == null) {
                    cache = newCache(region);
                    cacheMap.put(region, cache);
                }
            }
        }
        return cache;
    }

    private Cache<String, Object> newCache(String sessionId) {
        CacheManager manager = EhcacheFactory.getCacheManager();

        // The cache is named after the session id and sized in memory units, so Ehcache measures
        // entry sizes, walking object graphs up to the limit set in EhcacheFactory.
        Cache<String, Object> cache = manager.createCache(sessionId,
            CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class, Object.class,
                ResourcePoolsBuilder.newResourcePoolsBuilder().heap(100, MemoryUnit.MB))
                .withExpiry(ExpiryPolicyBuilder.timeToIdleExpiration(Duration.ofSeconds(36000L)))
                .build());
        managerMap.put(sessionId, manager);
        return cache;
    }

    @Override
    public void put(String sessionId, String key, Object value) {
        getCache(sessionId).put(key, value);
    }

    @Override
    public Object get(String sessionId, String key) {
        return getCache(sessionId).get(key);
    }

    @Override
    public void remove(String sessionId, String key) {
        getCache(sessionId).remove(key);
    }

    @Override
    public boolean contains(String sessionId, String key) {
        // Like get, this creates an empty cache and manager for an unknown session id instead of
        // answering from nothing.
        return getCache(sessionId).containsKey(key);
    }

    @Override
    public void remove(String sessionId) {
        // Unregisters the cache first so that later calls build a new one instead of reusing it,
        // then removes the cache and closes its manager. An unknown id does nothing.
        cacheMap.remove(sessionId);
        CacheManager manager = managerMap.remove(sessionId);
        if (manager != null) {
            manager.removeCache(sessionId);
            manager.close();
        }
    }

    @Override
    public Map<String, Object> getAll(String sessionId) {
        // Copies every live entry into a new HashMap, so later changes to the cache do not show in
        // the result.
        Map<String, Object> map = new HashMap<>();
        Iterator<Cache.Entry<String, Object>> iter = getCache(sessionId).iterator();
        while (iter.hasNext()) {
            Cache.Entry<String, Object> entry = iter.next();
            map.put(entry.getKey(), entry.getValue());
        }
        return map;
    }

    @Override
    public List<Object> get(String sessionId, String[] keys) {
        Cache<String, Object> cache = getCache(sessionId);
        // The result keeps the order of keys, with null for a missing or expired key. For example,
        // keys {a, b} with only b stored gives [null, value of b]. A null array throws
        // NullPointerException at keys.length.
        List<Object> result = new ArrayList<>(keys.length);
        for (int i = 0; i < keys.length; i++) {
            result.add(cache.get(keys[i]));
        }
        return result;
    }

    @Override
    public void expireAfter(String sessionId, int second) {
        // Expiry is fixed by the time-to-idle set in newCache, and this call always throws.
        throw new RuntimeException("Not implemented.");
    }

    @Override
    public void put(String sessionId, Map<String, Object> map) {
        Cache<String, Object> cache = getCache(sessionId);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            cache.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void remove(String sessionId, String[] keys) {
        Cache<String, Object> cache = getCache(sessionId);
        for (String key : keys) {
            cache.remove(key);
        }
    }

    @Override
    public List<String> getKeys(String sessionId) {
        List<String> list = new ArrayList<>(4);
        Cache<String, Object> cache = getCache(sessionId);
        Iterator<Cache.Entry<String, Object>> iter = cache.iterator();
        while (iter.hasNext()) {
            Cache.Entry<String, Object> entry = iter.next();
            list.add(entry.getKey());
        }
        return list;
    }

    @Override
    public List<String> getKeysWithPrefix(String sessionId, String prefix) {
        List<String> list = new ArrayList<>(4);
        Cache<String, Object> cache = getCache(sessionId);
        Iterator<Cache.Entry<String, Object>> iter = cache.iterator();
        while (iter.hasNext()) {
            Cache.Entry<String, Object> entry = iter.next();
            String key = entry.getKey();
            // Uses String.startsWith, so the match is case-sensitive and a null prefix throws.
            if (key.startsWith(prefix)) {
                list.add(entry.getKey());
            }
        }
        return list;
    }
}
