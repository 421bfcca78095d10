package kd.bos.cache;

import kd.bos.cache.ehcache.EhcacheMemoryCacheClusterNotify;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * In order to standardize the processing of the cache and the database, all the cached update methods, such as the local cache, are called after the database update, and the logic of the cache and the database is centralized here
 *
 * @param <P> type of the cached values
 */
public class ModifyCachedValue<P> {
    /**
     * Resolved once, when the class loads, from the shared common factory.
     */
    private static CacheFactory factory = CacheFactory.getCommonCacheFactory();

    /**
     * Single update cache
     * callback is the database update, which may also include some operations other than the database
     *
     * @param callback The callback used to update the database
     * @param region   Required, cached region
     * @param type     Required, Cached type
     * @param key      Required, cache‘s “key”
     * @param v        Cache what to put
     * @see UpdateDBCallback about callback
     * @see CacheFactory#$getLocalMemoryCache(String, String) about region and type
     */
    public void updateDBAndCache(UpdateDBCallback<P> callback, String region, String type, String key, P v) {
        // The database comes first. If the callback throws, the cache is left untouched.
        callback.call(v);
        // Lookup without creation. A null here means nothing is cached locally, so only the
        // cluster is notified.
        LocalMemoryCache localcache = factory.$getLocalMemoryCache(region, type);
        if (localcache != null) {
            localcache.remove(key);
            localcache.put(key, v);
        } else {
            // no local cache: notify the cluster to remove the key
            EhcacheMemoryCacheClusterNotify.notifySync("remove", region, type, new String[]{key});
        }
    }

    /**
     * Update cache in batch
     * see updateDBAndCache related instructions
     *
     * @param callback The callback used to update the database
     * @param region   Required, cached region
     * @param type     Required, Cached type
     * @param key      Required, cache‘s “key”
     * @param v        Cache what to put
     * @see BatchUpdateDBCallback about callback
     * @see CacheFactory#$getLocalMemoryCache(String, String) about region and type
     */
    public void batchUpdateDBAndCache(BatchUpdateDBCallback<P> callback, String region, String type, String[] key, P[] v) {
        // Checked before the callback, so a bad call writes nothing to the database. Keys and
        // values pair by index: key[i] caches v[i].
        if (key == null || v == null || key.length != v.length) {
            throw new KDException(BosErrorCode.parse, new Object[]{"wrong params of batchUpdateDBAndCache: key is null or value is null or the length of key and value is not the same ."});
        }
        callback.call(v);
        LocalMemoryCache localcache = factory.$getLocalMemoryCache(region, type);
        if (localcache != null) {
            // All keys are removed in one call, then each is put back with its new value.
            localcache.remove(key);
            for (int i = 0; i < key.length; i++) {
                localcache.put(key[i], v[i]);
            }
        } else {
            // no local cache: notify the cluster to remove the keys
            EhcacheMemoryCacheClusterNotify.notifySync("remove", region, type, key);
        }
    }
}
