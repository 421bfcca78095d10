/*
 * Sets Redis expiry for sessionless cache keys in deferred batches. cacheKeyExpried holds each
 * key's expiry in seconds and touchTimestampMap the millisecond time it was last touched. A daemon
 * timer, first run 10 s after construction and then every 30 s, picks keys untouched for more than
 * 5 s. For each one it sends EXPIRE with the remaining lifetime through a client from the
 * sessionless cache.
 */
package kd.bos.cache.redis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.redis.JedisClient;

public class RedisSessionlessTimerExpire {

	/**
	 * Access-ordered map capped at 100000 entries, so once it is full each insert drops the least
	 * recently used key. Reads also change the access order, which is why get is locked along with
	 * put and containsKey.
	 */
	protected Map<String, Integer> cacheKeyExpried = new LinkedHashMap<String, Integer>(128, 0.75f, true) {
        private static final long serialVersionUID = -3966777179407842317L;
        private final Lock lock = new ReentrantLock();
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
          return size() > 100000;
        }
        @Override
        public Integer get(Object key) {
          try {
            lock.lock();
            return super.get(key);
          } finally {
            lock.unlock();
          }
        }
        @Override
        public Integer put(String key, Integer value) {
          try {
            lock.lock();
            return super.put(key, value);
          } finally {
            lock.unlock();
          }
        }
        @Override
        public boolean containsKey(Object key) {
          try {
            lock.lock();
            return super.containsKey(key);
          } finally {
            lock.unlock();
          }
        }
    };
    
    protected ConcurrentHashMap<String ,Long> touchTimestampMap = new ConcurrentHashMap<>();
	private RedisSessionlessCache redisSessionlessCache;
	
	public RedisSessionlessTimerExpire(String region,RedisSessionlessCache redisSessionlessCache) {
	    this.redisSessionlessCache=redisSessionlessCache;
		initTimerExpire(region);
	}

	private void initTimerExpire(String region) {
		try {
			Timer timer = new Timer("Cache-Timeout-Daemon_" + region, true);
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					try {
						ArrayList<String> keys = new ArrayList<>();
						touchTimestampMap.forEach((k, v) -> {
							// Integer division: a key touched 5.9 s ago gives 5 and is skipped, so
							// at least 6 whole seconds must have passed.
							if ((System.currentTimeMillis() - v) / 1000 > 5) {
								keys.add(k);
							}
						});

						for (String key : keys) {
							try {
								// Remaining TTL is the stored expiry minus the whole seconds since
								// the touch: expiry 600 and a touch 40 s ago give EXPIRE 560. A
								// key with no stored expiry fails on unboxing, is swallowed by the
								// catch and stays in touchTimestampMap.
								int ttl = (int) ((int) cacheKeyExpried.get(key)
										- (System.currentTimeMillis() - touchTimestampMap.get(key)) / 1000);
								try (JedisClient jedis = redisSessionlessCache.getJedis()) {
									jedis.expire(key, ttl);
								}
								touchTimestampMap.remove(key);
							} catch (Throwable t) {

							}
						}
					} catch (Exception exx) {
					}
				}
			}, 10000, 30000);
		} catch (Exception ex) {
		}
	}

}
