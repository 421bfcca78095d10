/*
 * Keeps one session's attributes in a Redis-backed cache shared by all instances, each instance
 * holding a single session id. Reads, writes and removeByKeyPrefix record the session in
 * touchTimestampMap. A cleaner thread started from the static block scans that map about once a
 * minute. For entries older than 300 seconds it pushes a recomputed expiry to the cache and drops
 * the entry, so the cache's TTL is refreshed once per window rather than on every access. The
 * static block also registers an active-session gauge when a system property enables it.
 */
package kd.bos.session.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.redis.RedisSessionableCache;
import kd.bos.metric.Gauge;
import kd.bos.metric.MetricSystem;
import kd.bos.session.SessionDAO;

public class DistributeCacheSessionDAO  implements SessionDAO {

	private static final String config_prefix_key = "metric.session.prefix";
	private static String prefix = "kd.metrics.session.";
	private static Gauge<Integer> sessionGauge = null;

	private String sessionId;
	private static RedisSessionableCache cache;

	private static ExpireDeamon expireDeamon;

	private static int expireDeamonPeriod = 5000;

	// 维护session在redis中的过期
	private static ConcurrentHashMap<String, Long> touchTimestampMap;

	static{
		cache = new RedisSessionableCache();
		expireDeamon = new ExpireDeamon(cache, expireDeamonPeriod);

		// The gauge is built and registered only when this property is exactly "true"; its
		// getValue asks the cache for the session count on every call.
		String enable = System.getProperty("metrics.enable.sessionCount");
		if ("true".equals(enable)) {
			String p = System.getProperty(config_prefix_key, prefix);
			final String name = p + "activeCount";
			sessionGauge = new Gauge<Integer>() {
				@Override
				public Integer getValue() {
					return getCurrentSessionCount();
				}
			};

			MetricSystem.registerGauge(name, sessionGauge);
		}

                // 维护session超时
		touchTimestampMap = new ConcurrentHashMap<String, Long>();
		// The cleaner is started only after touchTimestampMap is assigned, since its loop reads
		// that map from the first pass.
		initTimeoutDaemon();

	}

	protected static Integer getCurrentSessionCount() {
		return cache.getSessionCount();
	}

	/**
	 * @param sessionId the sessionId to set
	 */
	public DistributeCacheSessionDAO(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * @return the sessionId
	 */
	public String getSessionId() {
		return sessionId;
	}

	public String getAttribute(String key) {
		// 更新会话时间戳,
		touch(sessionId);
		return cache.get(sessionId, key);
	}

	public String[] getAttributes(String[] keys) {
		// 更新会话时间戳,
		touch(sessionId);
		List<String> atts = cache.get(sessionId, keys);
		if (atts == null) {
			return null;
		}

		return atts.toArray(new String[atts.size()]);
	}

	/**
	 * Pairs keys[i] with the i-th cached value, so it relies on the cache returning a list at
	 * least as long as keys; a null list from the cache yields null.
	 */
	public Map<String, String> getAttributesAsMap(String[] keys){
		touch(sessionId);
		List<String> atts = cache.get(sessionId, keys);
		if (atts == null) {
			return null;
		}

		Map<String, String> result = new HashMap<String, String>(atts.size());
		for(int i = 0; i < keys.length; i++){
			result.put(keys[i], atts.get(i));
		}

		return result;
	}

	/**
	 * Expiry is pushed to the cache by TimeoutCleaner from the touch timestamps, so nothing is
	 * done here.
	 */
	@Override
	public void updateExpireTimeout() {
		//do nothing
	}

	public void setAttribute(String key, String value) {
		touch(sessionId);
		cache.put(sessionId, key, value);
	}

	public void setAttributes(Map<String, String> map) {
		// 更新会话时间戳,
		touch(sessionId);
		cache.put(sessionId, map);
	}

	/**
	 * Unlike the accessors, removal does not touch the session, so it adds no new entry to
	 * touchTimestampMap.
	 */
	public void remove() {
		cache.remove(sessionId);
	}

	/**
	 * 会话有效周期过期
	 *
	 * @param second
	 */
	public void expireAfter(int second){
		cache.expireAfter(sessionId, second);
	}

	/**
	 * 按前缀移除会话内属性
	 *
	 * @param keyPrefix
	 */
	public void removeByKeyPrefix(String keyPrefix){
		List<String> keys = cache.getKeysWithPrefix(sessionId, keyPrefix);

		// The remove call is skipped when no key matches the prefix, but the session is touched
		// either way.
		if (keys != null && !keys.isEmpty()) {
			cache.remove(sessionId, keys.toArray(new String[keys.size()]));
		}

		// 更新会话时间戳
		touch(sessionId);
	}

	/**
	 * 更新session时间戳
	 *
	 * @param sessionId
	 */
	private static void touch(String sessionId) {
		// putIfAbsent keeps the first access time since the entry was last cleared, and later
		// accesses do not move it, so the cleaner picks the entry up about 300 seconds after that
		// first access.
		touchTimestampMap.putIfAbsent(sessionId, System.currentTimeMillis());
	}

	/**
	 * 初始化session超时线程
	 */
	private static void initTimeoutDaemon() {
		// Age in seconds after which a touched entry is flushed to the cache. Scans run every
		// 60,000 ms, so an entry can wait up to about six minutes.
		int timeout = 300;

		TimeoutCleaner cleaner = new TimeoutCleaner("Session-Timeout-Daemon", timeout, 60 * 1000);
		cleaner.start();
	}

	/**
	 * session超时清理线程
	 */
	static class TimeoutCleaner extends Thread {
		int timeout;
		int loopInterval;

		TimeoutCleaner(String name, int timeout, int loopInterval) {
			super(name);
			this.timeout = timeout;
			this.loopInterval = loopInterval;
		}

		/**
		 * Truncates toward zero, e.g. 1999 ms gives 1.
		 */
		private int toSecond(long ms) {
			return (int) (ms / 1000);
		}

		@Override
		public void run() {
			while (true) {

				ArrayList<String> keys = null;
				Iterator<Entry<String, Long>> iter = touchTimestampMap.entrySet().iterator();
				while (iter.hasNext()) {
					Entry<String, Long> entry = iter.next();
					long time = entry.getValue();

					// The test is strictly greater, so an entry whose age truncates to exactly 300
					// seconds waits for the next scan.
					if (toSecond(System.currentTimeMillis() - time) > timeout) {
						// 超过超时时间的key, 会移交给下面的逻辑进行处理
						if (keys == null) {
							keys = new ArrayList<String>();
						}

						keys.add(entry.getKey());
					}
				}

				if (keys != null) {
					for (String key : keys) {
						// Example: a session timeout of 1800 and a first touch 310 s ago pass a
						// ttl of 1490 to expireAfter. If that call throws, remove is skipped, so
						// the entry is tried again on the next scan.
						try {
							// 根据最后一次时间戳重新计算缓存的剩余过期时间
							int ttl = SessionDAO.getSessionTimeout()
									- this.toSecond(System.currentTimeMillis() - touchTimestampMap.get(key));
							cache.expireAfter(key, ttl);

							// 从内存中移除
							touchTimestampMap.remove(key);
						} catch (Throwable e) {
							// ignore
						}
					}
				}

				// An interrupt only prints a stack trace, and the loop keeps running.
				try {
					// 按循环间隔扫描
					Thread.sleep(this.loopInterval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Registers this session id with the given account in the cache; it does not touch the
	 * session.
	 */
	public void initSessionId(String accountId) {
		cache.addSessionId(sessionId, accountId);
	}

}
