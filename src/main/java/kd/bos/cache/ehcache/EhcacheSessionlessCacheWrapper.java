/*
 * Adapts one type's Ehcache cache to LocalMemoryCache and adds cluster broadcasting. The owning
 * EhcacheSessionlessCache can swap the cache field or set it to null. While it is null, reads
 * return null, false or an empty map and writes are skipped. clear, remove and removeMapFields
 * change the local cache first, then ask EhcacheMemoryCacheClusterNotify to broadcast the same
 * call with region and type, even when nothing was held locally. Type management calls are
 * forwarded to the owner.
 */
package kd.bos.cache.ehcache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.MemSpanTrace;

import org.ehcache.Cache;

public class EhcacheSessionlessCacheWrapper implements LocalSessionCacheRegionManger {
    Cache<String, Object> cache;
    final EhcacheSessionlessCache ehcache;
    /**
     * region is the owner's region without the type suffix. Together with type, it is what each
     * broadcast sends.
     */
    String region;
    String type;

    protected EhcacheSessionlessCacheWrapper(String region, String type,
        Cache<String, Object> cache, EhcacheSessionlessCache ehcache) {
        this.region = region;
        this.type = type;
        this.cache = cache;
        this.ehcache = ehcache;
    }

    protected void setCache(Cache<String, Object> cache) {
        this.cache = cache;
    }

    @Override
    public void put(String key, Object value) {
        // Both trace spans are opened and closed even when the cache is detached. The key is
        // tagged only when a put really happens.
        try (TraceSpan span = Tracer.create("LocalCache", "put");
            MemSpanTrace mst = MemSpanTrace.create("LocalCache", "put");) {
            if (cache == null) {
                return;
            }
            mst.addTag("key", key);
            span.addTag("key", key);
            cache.put(key, value);
        }
    }

    @Override
    public Object get(String key) {
        if (cache == null) {
            return null;
        }
        return cache.get(key);
    }

    private void remove(String key) {
        if (cache == null) {
            return;
        }
        cache.remove(key);
    }

    @Override
    public void remove(String... keys) {
        for (String key : keys) {
            remove(key);
        }
        EhcacheMemoryCacheClusterNotify.notifySync("remove", region, type, keys);
    }

    @Override
    public void removeMapFields(String key, String... fields) {
        _removeMapFields(key, fields);
        EhcacheMemoryCacheClusterNotify.notifySync("removeMapFields", region, type, key, fields);
    }

    /**
     * Edits the Map stored under key in place, without putting it back. A missing key or a value
     * that is not a Map is left untouched.
     */
    private void _removeMapFields(String key, String... fields) {
        if (cache == null) {
            return;
        }
        Object o = cache.get(key);
        if (o != null && o instanceof Map) {
            Map m = (Map)o;
            for (String field : fields) {
                m.remove(field);
            }
        }
    }

    @Override
    public boolean contains(String key) {
        if (cache == null) {
            return false;
        }
        return cache.containsKey(key);
    }

    @Override
    public Map<String, Object> get(String... keys) {
        if (cache == null) {
            return Collections.emptyMap();
        }
        Map<String, Object> map = new HashMap<>();
        for (String key : keys) {
            // A missing key maps to null, so the result has one entry per distinct key.
            map.put(key, cache.get(key));
        }
        return map;
    }

    @Override
    public void destory() {
        // Destroys every type of the owning region, not only this wrapper's type.
        ehcache.destory();
    }

    @Override
    public LocalMemoryCache getOrCreateCache(String type) {
        return ehcache.getOrCreateCache(type);
    }

    @Override
    public LocalMemoryCache getCache(String type) {
        return ehcache.getCache(type);
    }

    @Override
    public void removeType(String type) {
        ehcache.removeType(type);
    }

    @Override
    public LocalMemoryCache getOrCreateCache(String type, CacheConfigInfo cacheConfig) {
        return ehcache.getOrCreateCache(type, cacheConfig);
    }

    @Override
    public LocalMemoryCache createOrReplaceCache(String type, CacheConfigInfo cacheConfig) {
        return ehcache.createOrReplaceCache(type, cacheConfig);
    }

    @Override
    public void clear() {
        if (cache != null) {
            cache.clear();
        }
        EhcacheMemoryCacheClusterNotify.notifySync("clear", region, type);
    }

}
