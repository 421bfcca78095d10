/*
 * Builds a new Ehcache CacheManager and initialises it on every call; nothing is shared between
 * calls, so each caller owns its manager and must close it.
 */
package kd.bos.cache.ehcache;

import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheManagerBuilder;

public class EhcacheFactory {
    public static CacheManager getCacheManager() {

        CacheManager cacheManager = CacheManagerBuilder.newCacheManagerBuilder()
            .withDefaultSizeOfMaxObjectGraph(Integer.MAX_VALUE)
            .build(false);
        cacheManager.init();
        return cacheManager;
    }

}
