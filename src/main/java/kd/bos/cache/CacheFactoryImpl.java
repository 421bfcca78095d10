/*
 * Concrete factory that maps the cache interfaces to Redis and Ehcache implementations. The
 * default distributed and local session caches are created as instance fields. Per-region local
 * and distributed caches are created on first request and kept in static maps shared by all
 * instances. Local memory lookups first resolve the region's manager through
 * _$getLocalSessionlessCache, then cast it to LocalSessionCacheRegionManger to reach the per-type
 * cache.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import kd.bos.cache.ehcache.EhcacheSessionableCache;
import kd.bos.cache.ehcache.EhcacheSessionlessCache;
import kd.bos.cache.ehcache.LocalSessionCacheRegionManger;
import kd.bos.cache.fifo.RedisFIFOCache;
import kd.bos.cache.redis.RedisSessionableCache;
import kd.bos.cache.redis.RedisSessionlessCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import org.apache.log4j.Logger;

public class CacheFactoryImpl extends CacheFactory {
	private Logger logger = Logger.getLogger(CacheFactoryImpl.class);

	/**
	 * Field initializers run during construction, so building the factory creates these three
	 * default caches at once.
	 */
	private LocalSessionableCache localSessionableCache = createLocalSessionableCache();

	private DistributeSessionlessCache distributeSessionlessCache = createDistributeSessionlessCache();

	private DistributeSessionableCache distributeSessionableCache = createDistributeSessionableCache();

	/**
	 * One region manager per region name, shared across factory instances; no method here removes
	 * entries.
	 */
	private static Map<String, LocalMemoryCache> localSessionlessCaches = new ConcurrentHashMap<>();

	private static Map<String, RedisSessionlessCache> distributeSessionlessCaches = new ConcurrentHashMap<>();

	/**
	 * Loaded once when the class initializes; a failure in createTempFileCache makes class
	 * initialization fail.
	 */
	private static TempFileCache tempFileCacheInstance = createTempFileCache();

	private DistributeSessionlessCache createDistributeSessionlessCache() {
		// The null region makes this the default cache, also returned by the region overload when
		// region is null.
		return new RedisSessionlessCache(null);
	}

	private DistributeSessionableCache createDistributeSessionableCache() {
		return new RedisSessionableCache();
	}

    private LocalMemoryCache createLocalSessionlessCache(String region) {
        return new EhcacheSessionlessCache(region);
    }

	private LocalSessionableCache createLocalSessionableCache() {
		return new EhcacheSessionableCache();
	}

	public LocalSessionableCache getLocalSessionableCache() {
		return localSessionableCache;
	}

    @Override
	public DistributeSessionlessCache getDistributeSessionlessCache() {
		return distributeSessionlessCache;
	}

	public DistributeSessionableCache getDistributeSessionableCache() {
		return distributeSessionableCache;
	}

	/**
	 * Drops the whole region keyed by the session id from the local session cache; failures are
	 * logged, not thrown, so session teardown goes on.
	 */
	public void sessionDestroyed(HttpSession session) {
		try {
			getLocalSessionableCache().remove(session.getId());
			logger.info("remove local session cache:" + session.getId());
		} catch (Throwable t) {
			logger.error(t);
		}
	}

	/**
	 * todo: need to manage local cache,  avoiding out of memory,including:  1) provide an interface to remove cache 2) must provide a timeout or disable input port
	 *
	 * @param region local cache's region
	 * @param type   local cache's type
	 * @return LocalMemoryCache
	 * @see LocalMemoryCache
	 */
	@Override
	public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type) {
		LocalMemoryCache cache = _$getLocalSessionlessCache(region);
		return ((LocalSessionCacheRegionManger) cache).getOrCreateCache(type);
	}

	@Override
	public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo cacheConfigInfo) {
		LocalMemoryCache cache = _$getLocalSessionlessCache(region);
		return ((LocalSessionCacheRegionManger) cache).getOrCreateCache(type, cacheConfigInfo);
	}

	@Override
	public LocalMemoryCache $createOrReplaceLocalMemoryCache(String region, String type, CacheConfigInfo cacheConfigInfo) {
		LocalMemoryCache cache = _$getLocalSessionlessCache(region);
		return ((LocalSessionCacheRegionManger) cache).createOrReplaceCache(type, cacheConfigInfo);
	}

	/**
	 * Double-checked lookup: the lock-free get serves the common case, and the re-check under the
	 * lock stops two threads from creating two caches for one region. A null region is rejected
	 * first, since ConcurrentHashMap cannot take null keys.
	 */
	private LocalMemoryCache _$getLocalSessionlessCache(String region) {
		if (null == region) {
			throw new KDException(BosErrorCode.nullError, new Object[]{"local memory cache`s region cann`t been null"});
		}
		LocalMemoryCache cache = localSessionlessCaches.get(region);
		if (cache == null) {
			synchronized (localSessionlessCaches) {
				cache = localSessionlessCaches.get(region);
				if (cache == null) {
					cache = createLocalSessionlessCache(region);
					localSessionlessCaches.put(region, cache);
				}
			}
		}
		return cache;
	}

    @Override
    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        // A null region short-circuits to the default instance, so it never reaches the map, whose
        // keys cannot be null.
        if (region == null) {
            return distributeSessionlessCache;
        }
        RedisSessionlessCache cache = distributeSessionlessCaches.get(region);
        if (cache == null) {
            synchronized (distributeSessionlessCaches) {
                cache = distributeSessionlessCaches.get(region);
                if (cache == null) {
                    cache = new RedisSessionlessCache(region);
                    distributeSessionlessCaches.put(region, cache);
                }
            }
        }
        return cache;
    }

	@Override
	public TempFileCache getTempFileCache() {
		return tempFileCacheInstance;
	}

	private static TempFileCache createTempFileCache() {
	    // the implementation is loaded reflectively by class name
		String className = "kd.bos.cache.tempfile.RedisTempFileCache";
		try {
			// The class needs an accessible no-argument constructor; any failure is wrapped as a
			// not-implemented KDException carrying the class name.
			return (TempFileCache) Class.forName(className).newInstance();
		} catch (Exception t) {
			throw new KDException(BosErrorCode.bOSNotImplemented, new Object[]{className, t});
		}
	}

	@Override
	public FIFOCache getFIFOCache() {
		// Each call returns a new instance; nothing is kept.
		return new RedisFIFOCache();
	}

	@Override
	public LocalMemoryCache $getLocalMemoryCache(String region, String type) {
		LocalMemoryCache cache = _$getLocalSessionlessCache(region);
		// Only looks the type up, unlike the getOrCreate variants; ModifyCachedValue checks this
		// result for null.
		return ((LocalSessionCacheRegionManger) cache).getCache(type);
	}

}
