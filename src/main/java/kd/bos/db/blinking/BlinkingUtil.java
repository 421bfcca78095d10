/*
 * Reads blinking configuration from system properties and provides Redis access for the blinking
 * classes. When the class loads, blinking is enabled only if bos.blinking.enable is true and a
 * Redis URL is set. In that case the static block checks liveness, copies the Redis hash
 * "kddirverproperties" into the system properties, and starts a Timer that re-checks liveness. The
 * factory and the table-sync wait read the resulting flags through isBlinkingEnable and
 * isBlinkingLive.
 */
package kd.bos.db.blinking;

import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class BlinkingUtil {
	private static final Log log = LogFactory.getLog("DB");
	public static final String BLINKING_SYNC_WAIT_TIMEOUT_KEY="bos.blinking.wait_sync_timeout";
	public static final String BLINKING_REDIS_KEY="bos.blinking.redis.url";
	public static final String BLINKING_ENABLE="bos.blinking.enable";
	public static final String BLINKING_BIZ_DB_KEY="bos.blinking.biz.db.key";
	public static final String BLINKING_BASEDATA_DB_KEY="bos.blinking.basedata.db.key";

	public static int getSyncTimeOut() {
		// The timeout in seconds, read with Integer.getInteger; 0 (no wait) when not set.
		return Integer.getInteger(BLINKING_SYNC_WAIT_TIMEOUT_KEY, 0);
	}

	public static String getBizDbKey(String tenantId, String routeKey, String accountId) {
		// For example, tenant "t1", route "r" and account "a" read the property
		// "bos.blinking.biz.db.key_t1_r_a"; null is returned when it is unset.
		return System.getProperty(BlinkingUtil.BLINKING_BIZ_DB_KEY + "_" + tenantId + "_" + routeKey + "_" + accountId);
	}

	public static String getBlinkingRedisUrl() {
		return System.getProperty(BLINKING_REDIS_KEY);
	}

	private static String getMasterKey() {
		return System.getProperty(BLINKING_BASEDATA_DB_KEY);
	}

	private static boolean blinkingEnable = false;

	private static boolean blinkingLive = false;

	static {
		// Boolean.getBoolean is true only when the property equals "true", ignoring case.
		boolean enable = Boolean.getBoolean(BLINKING_ENABLE);
		if(enable) {
			String url = getBlinkingRedisUrl();
			if(url == null || url.trim().length() == 0) {
				enable = false;
				log.info("Blinking "  + BLINKING_REDIS_KEY + " is empty, blinking will disabled.");
			}
		}
		if (enable) {
			log.info("Blinking enabled.");
			setBlinkingEnable(true);
			setBlinkingLive();
			setKddriverPropertiesOfBlink();
			// The first liveness refresh runs 10 s after load, then every 2 s, on the Timer's own
			// thread.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					setBlinkingLive();
				}
			}, 10000, 2000);

		} else {
			log.info("Blinking disabled.");
			blinkingLive = false;
			setBlinkingEnable(false);
		}
	}


	public static boolean isBlinkingLive() {
		return blinkingLive;
	}

/**
 * Every entry of the Redis hash becomes a system property. Any failure, including a failure to get
 * the client, only clears the live flag.
 */
private static void setKddriverPropertiesOfBlink() {
	try (JedisClient jedis = getJedis()) {
		Map<String, String> m = jedis.hgetAll("kddirverproperties");
		if (m != null && m.size() > 0) {
			System.getProperties().putAll(m);
		}
	} catch (Exception e) {
		blinkingLive = false;
	}
}

	/**
	 * The flag is live while "<basedata key>.active" exists, and any Redis error clears it.
	 */
	private static void setBlinkingLive() {
		try (JedisClient jedis = getJedis()) {
			blinkingLive = jedis.exists(getMasterKey() + ".active");
		} catch (Exception e) {
			blinkingLive = false;
		}
	}

	/**
	 * Does nothing for null, so it can be used where the client may never have been obtained.
	 */
	public static void release(JedisClient jedis) {
		if (jedis != null)
			jedis.close();
	}

	/**
	 * Caches the Redis set "<bizDbKey>-syncTables" per business DB key. Once stored, an entry is
	 * never re-read from Redis.
	 */
	private static Map<String, Set<String>> tableSyncMap = new ConcurrentHashMap<>();

	public static Set<String> syncTableSet(String tenantId, String routeKey, String accountId) {
		String getBizDbKey = BlinkingUtil.getBizDbKey(tenantId, routeKey, accountId);
		if(!tableSyncMap.containsKey(getBizDbKey)) {
			try(JedisClient jedis = BlinkingUtil.getJedis();){
				tableSyncMap.put(getBizDbKey, jedis.smembers(getBizDbKey + "-syncTables"));
			}
		}
		return tableSyncMap.get(getBizDbKey);
	}

	public static JedisClient getJedis() {
		// The trace span covers only obtaining the client. The caller owns the returned client and
		// must close it.
		try (TraceSpan span = Tracer.create("BlinkingRedis", "getJedis")) {
			return RedisFactory.getJedisClient(BlinkingUtil.getBlinkingRedisUrl());
		}
	}

	public static boolean isBlinkingEnable() {
		return blinkingEnable;
	}

	private static void setBlinkingEnable(boolean blinkingEnable) {
		BlinkingUtil.blinkingEnable = blinkingEnable;
	}
}
