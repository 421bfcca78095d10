/*
 * Manages the local, sessionless cache of one region, split into named types. Each type is backed
 * by its own Ehcache cache and CacheManager under the inner name region-type, and a null or blank
 * type becomes default. Size limits and idle timeout come from configMap, a static map shared by
 * all instances; it is filled from CacheConfig at class load and extended at runtime by
 * createOrReplaceCache and by getOrCreateCache with a config. Callers receive one
 * EhcacheSessionlessCacheWrapper per type. Removing a type detaches the wrapper's cache but keeps
 * the wrapper, so a later creation puts a new cache into the same object. The plain
 * LocalMemoryCache methods act on the default type.
 */
package kd.bos.cache.ehcache;

import java.time.Duration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.ehcache.config.CacheConfig;
import kd.bos.cache.ehcache.config.RegionDef;
import kd.bos.cache.ehcache.config.TypeDef;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.MemoryUnit;

public class EhcacheSessionlessCache implements LocalSessionCacheRegionManger {
    private static Log log = LogFactory.getLog(EhcacheSessionlessCache.class);
    private static Map<String, CacheProperites> configMap;
    private static final char REGIONTYPESPILTCHAR = '-';

    private String _region = "";

    public EhcacheSessionlessCache(String region) {
        if (region != null) {
            _region = region;
        }
    }

    /**
     * Stores each region under its own name and each of its types under region-type. For example,
     * region r with type t gives keys r and r-t, the same form makeInnerRegion builds, so a type's
     * own settings win over its region's.
     */
    private static void initConfig() {
        List<RegionDef> regionList = CacheConfig.get().getRegions();
        regionList.forEach(v -> {
            CacheProperites cp = new CacheProperites();
            cp.timeout = v.getTimeout();
            cp.maxHeapSize = v.getMaxHeapSize();
            cp.maxItemSize = v.getMaxItemSize();
            cp.name = v.getName();
            configMap.put(cp.name, cp);
            List<TypeDef> typeList = v.getQueues();
            typeList.forEach(vt -> {
                CacheProperites cpt = new CacheProperites();
                cpt.timeout = vt.getTimeout();
                cpt.maxHeapSize = vt.getMaxHeapSize();
                cpt.maxItemSize = vt.getMaxItemSize();
                cpt.name = vt.getName();
                configMap.put(cp.name + REGIONTYPESPILTCHAR + cpt.name, cpt);
            });
        });
    }

    /**
     * Mutable settings holder. As newCache uses them, timeout is seconds of idle time, maxHeapSize
     * is megabytes and maxItemSize is an entry count.
     */
    private static class CacheProperites {
        int timeout;
        int maxHeapSize;
        int maxItemSize;
        String name;

        @Override
        public String toString() {
            return "name:" + name + ", timeout:" + timeout + ", maxHeapSize:" + maxHeapSize + ", maxItemSize:"
                + maxItemSize;
        }
    }

    /**
     * Both maps are keyed by the inner region name. managerMap holds the managers that must be
     * closed when a type is dropped.
     */
    private ConcurrentHashMap<String, EhcacheSessionlessCacheWrapper> cacheMap = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, CacheManager> managerMap = new ConcurrentHashMap<>();
    private static final String limitType;

    static {
        // A failing config load is only logged, leaving any entries added before the failure, and
        // limitType is read either way. Any value other than heap, including the default items,
        // limits caches by entry count.
        try {
            configMap = new ConcurrentHashMap<>();
            initConfig();
        } catch (Throwable e) {
            log.error(e);
        }
        limitType = System.getProperty("ehcache.limit.type", "items");
    }

    /**
     * Example: region r with a null or blank type gives r-default, and with type t gives r-t.
     */
    private final String makeInnerRegion(String type) {
        if (type == null || type.trim().length() == 0) {
            type = "default";
        }
        return _region + REGIONTYPESPILTCHAR + type;
    }

    @Override
    public LocalMemoryCache createOrReplaceCache(String type, CacheConfigInfo cacheConfig) {
        // Clears and detaches any current cache for the type and closes its manager before the new
        // settings are stored. The following getCache then builds a fresh cache with those
        // settings inside the existing wrapper, if there is one.
        innerRemoveCache(type);
        String region = makeInnerRegion(type);
        CacheProperites cp = new CacheProperites();
        cp.name = type;
        cp.timeout = cacheConfig.getTimeout();
        cp.maxHeapSize = cacheConfig.getMaxMemSize();
        cp.maxItemSize = cacheConfig.getMaxItemSize();
        configMap.put(region, cp);
        return getCache(type, true);
    }

    @Override
    public LocalMemoryCache getOrCreateCache(String type) {
        return getCache(type, true);
    }

    @Override
    public LocalMemoryCache getCache(String type) {
        return getCache(type, false);
    }

    /**
     * When createIfNotExists is false, returns null, or a wrapper whose cache is null after
     * removal. Otherwise settings are looked up by inner name, then by bare region (r-t, then r).
     * If neither exists, or the timeout is zero or less, it throws KDException.
     */
    private EhcacheSessionlessCacheWrapper getCache(String type, boolean createIfNotExists) {
        String region = makeInnerRegion(type);
        EhcacheSessionlessCacheWrapper cacheWrapper = cacheMap.get(region);
        if ((cacheWrapper == null || cacheWrapper.cache == null) && createIfNotExists) {
            synchronized (cacheMap) {
                cacheWrapper = cacheMap.get(region);
                if (cacheWrapper == null || cacheWrapper.cache == null) {
                    CacheProperites cp = configMap.get(region);
                    if (cp == null) {
                        cp = configMap.get(_region);
                        if (cp == null) {
                            throw new KDException(BosErrorCode.systemError,
                                new Object[] {"not config cache region of " + _region + " , type of " + type});
                        }
                    }
                    if (cp.timeout <= 0) {
                        throw new KDException(BosErrorCode.systemError, new Object[] {" cache config error , region of "
                            + _region + " , type of " + type + ", config:" + cp});
                    }
                    Cache<String, Object> cache =
                        newCache(region, cp.timeout, cp.maxHeapSize, cp.maxItemSize);
                    // Reusing the detached wrapper lets references already held by callers work
                    // with the new cache.
                    if (cacheWrapper != null) {
                        cacheWrapper.setCache(cache);
                    } else {
                        cacheWrapper = new EhcacheSessionlessCacheWrapper(_region, type, cache, this);
                        cacheMap.put(region, cacheWrapper);
                    }
                }
            }
        }
        return cacheWrapper;
    }

    private Cache<String, Object> newCache(String region, int timeout, int maxHeapSize, int maxItemSize) {
        CacheManager manager = EhcacheFactory.getCacheManager();
        ResourcePoolsBuilder builder;
        // Example: with ehcache.limit.type=heap and maxHeapSize 50, the cache may use 50 MB.
        // Otherwise a maxItemSize below 1 falls back to the ehcache.limit.maxitems property, or
        // 6000 entries when it is unset.
        if ("heap".equals(limitType)) {
            builder = ResourcePoolsBuilder.newResourcePoolsBuilder().heap(maxHeapSize, MemoryUnit.MB);
        } else {
            if (maxItemSize < 1) {
                maxItemSize = Integer.valueOf(System.getProperty("ehcache.limit.maxitems", "6000"));
            }
            builder = ResourcePoolsBuilder.heap(maxItemSize);
        }
        Cache<String, Object> cache = manager.createCache(region,
            CacheConfigurationBuilder
                .newCacheConfigurationBuilder(String.class, Object.class, builder)
                .withExpiry(
                    ExpiryPolicyBuilder.timeToIdleExpiration(Duration.ofSeconds(timeout)))
                .build());
        managerMap.put(region, manager);
        return cache;
    }

    /**
     * The wrapper's clear also broadcasts a cluster clear unless this thread is muted. The wrapper
     * stays in cacheMap with a null cache, so its holders do nothing until the type is recreated.
     */
    private void innerRemoveCache(String type) {
        String region = makeInnerRegion(type);
        EhcacheSessionlessCacheWrapper cacheWrapper = cacheMap.get(region);
        if (cacheWrapper != null) {
            cacheWrapper.clear();
            cacheWrapper.setCache(null);
        }
        CacheManager manager = managerMap.remove(region);
        if (manager != null) {
            manager.close();
        }
    }

    @Override
    public void put(String key, Object value) {
        // Creates the default type on first use, and throws if no config exists for the inner
        // region or the bare region.
        getOrCreateCache(null).put(key, value);
    }

    @Override
    public Object get(String key) {
        return getOrCreateCache(null).get(key);
    }

    @Override
    public boolean contains(String key) {
        return getOrCreateCache(null).contains(key);
    }

    @Override
    public void removeType(String type) {
        innerRemoveCache(type);
    }

    @Override
    public Map<String, Object> get(String... keys) {
        return getOrCreateCache(null).get(keys);
    }

    @Override
    public void destory() {
        // For each type, clears it (which broadcasts), detaches it, closes its manager and drops
        // the entry through the iterator, which ConcurrentHashMap allows during iteration.
        Iterator<Map.Entry<String, EhcacheSessionlessCacheWrapper>> iter = cacheMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, EhcacheSessionlessCacheWrapper> entry = iter.next();
            String region = entry.getKey();
            EhcacheSessionlessCacheWrapper cache = entry.getValue();
            cache.clear();
            cache.setCache(null);
            CacheManager manager = managerMap.remove(region);
            if (manager != null) {
                manager.close();
            }
            iter.remove();
        }
    }

    @Override
    public void remove(String... keys) {
        getOrCreateCache(null).remove(keys);
    }

    @Override
    public void clear() {
        getOrCreateCache(null).clear();
    }

    @Override
    public LocalMemoryCache getOrCreateCache(String type, CacheConfigInfo cacheConfig) {
        // Double-checked on this instance's monitor so that the config is stored at most once per
        // type. When a wrapper is already found, cacheConfig is ignored.
        LocalMemoryCache cache = getCache(type, false);
        if (cache == null) {
            synchronized (this) {
                cache = getCache(type, false);
                if (cache == null) {
                    String region = makeInnerRegion(type);
                    CacheProperites cp = new CacheProperites();
                    cp.name = type;
                    cp.timeout = cacheConfig.getTimeout();
                    cp.maxHeapSize = cacheConfig.getMaxMemSize();
                    cp.maxItemSize = cacheConfig.getMaxItemSize();
                    configMap.put(region, cp);
                    cache = getCache(type, true);
                }
            }
        }
        return cache;
    }

    @Override
    public void removeMapFields(String key, String... fields) {
        getOrCreateCache(null).removeMapFields(key, fields);
    }
}
