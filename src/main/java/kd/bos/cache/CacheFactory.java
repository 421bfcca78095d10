package kd.bos.cache;

/**
 * Cache resource factory
 */
public abstract class CacheFactory {
    /**
     * Volatile, so a thread that skips the lock still sees a fully built factory.
     */
    private static volatile CacheFactory commonCacheFactory = null;

    /**
     * The second null check inside the lock stops two threads from each building a factory. The
     * builder also keeps a single instance of its own.
     */
    public static CacheFactory getCommonCacheFactory() {
        if (commonCacheFactory == null) {
            synchronized (CacheFactory.class) {
                if (commonCacheFactory == null) {
                    commonCacheFactory = new CacheFactoryBuilder().build();
                }
            }
        }
        return commonCacheFactory;
    }

    /**
     * Distributed cache that does not depend on session
     *
     * @return              DistributeSessionlessCache
     */
    public abstract DistributeSessionlessCache getDistributeSessionlessCache();

    /**
     * Distributed cache for the given region; a null region returns the default cache.
     *
     * @param region :  Logical grouping of caches
     * @return DistributeSessionlessCache
     * @see DistributeSessionlessCache
     */
    public abstract DistributeSessionlessCache getDistributeSessionlessCache(String region);

    /**
     * Gets or creates the local memory cache for the given region and type
     *
     * @param region local cache's region
     * @param type   local cache's type
     * @return LocalMemoryCache
     * @see LocalMemoryCache
     */
    public abstract LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type);

    /**
     * Same lookup, but cacheConfigInfo is handed to the region manager along with the type.
     */
    public abstract LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo cacheConfigInfo);

    public abstract LocalMemoryCache $createOrReplaceLocalMemoryCache(String region, String type, CacheConfigInfo cacheConfigInfo);

    /**
     * Looks up without creating. ModifyCachedValue treats a null result as no local cache.
     */
    public abstract LocalMemoryCache $getLocalMemoryCache(String region, String type);

    /**
     * Temporary file cache
     *
     * @return TempFileCache
     */
    public abstract TempFileCache getTempFileCache();

    /**
     * The implementation returns a new instance on every call.
     */
    public abstract FIFOCache getFIFOCache();
}
