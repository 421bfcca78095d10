/*
 * Extends LocalMemoryCache with management of typed sub-caches within one region: creating them
 * with or without explicit config, replacing them, fetching without creating, dropping one type,
 * or destroying all.
 */
package kd.bos.cache.ehcache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.LocalMemoryCache;

public interface LocalSessionCacheRegionManger extends LocalMemoryCache {

    LocalMemoryCache createOrReplaceCache(String type, CacheConfigInfo cacheConfig);

    LocalMemoryCache getOrCreateCache(String type, CacheConfigInfo cacheConfig);

    LocalMemoryCache getOrCreateCache(String type);

    LocalMemoryCache getCache(String type);

    void removeType(String type);

    void destory();
}
