/*
 * Runs the factory's Redis-backed caches against the servers named in conf/cluster.properties. A
 * plain Jedis client reads the raw keys back to check what actually reached Redis. Each run's keys
 * start with a random PREFIX, so runs do not share keys, and the tests remove or drain what they
 * create. Pipelined mode is checked for queuing until syncAndReturn. Expiry is checked for the
 * default, zero and seconds-based timeouts and for repeated expireAfter calls.
 */
package kd.bos.cache.redis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.CacheFactoryImpl;
import kd.bos.cache.CacheTestCluster;
import kd.bos.cache.DistributeSessionableCache;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.FIFOCache;

import redis.clients.jedis.Jedis;

/**
 * C2 on this machine's Redis (redis.serversForCache and redis.serversForSession of conf/cluster.properties):
 * sessionless, sessionable and FIFO caches, pipelines, and the expiry rules of the sessionless cache.
 */
public class RedisCacheTest {

	private static final String PREFIX = "kdtest-cache-c2-" + UUID.randomUUID() + "-";

	@BeforeClass
	public static void settings() throws Exception {
		CacheTestCluster.load();
	}

	private static Jedis redis(String configKey) {
		// The value of the given system property, set from cluster.properties, selects the server;
		// callers close the client with try-with-resources.
		return (Jedis) kd.bos.redis.RedisFactory.$getJedisClientOriginal(System.getProperty(configKey));
	}

	@Test
	public void distributedCachesReadAndWriteRedis() throws Exception {
		CacheFactory factory = CacheFactory.getCommonCacheFactory();

		DistributeSessionlessCache cache = factory.getDistributeSessionlessCache("kdtest-cache-c2");
		String key = PREFIX + "s";
		String type = PREFIX + "h";
		cache.put(key, "v", 60);
		// The three-argument put writes field f of a Redis hash named by type, which the raw hget
		// below reads back.
		cache.put(type, "f", "1");
		assertEquals("v", cache.get(key));
		assertEquals("1", cache.get(type, "f"));
		try (Jedis jedis = redis("redis.serversForCache")) {
			assertEquals("v", jedis.get(key));
			assertEquals("1", jedis.hget(type, "f"));
		}
		cache.remove(key);
		cache.removeType(type);
		assertFalse(cache.contains(key));

		// getDistributeSessionableCache is called on CacheFactoryImpl, so the common factory is
		// cast.
		DistributeSessionableCache session = ((CacheFactoryImpl) factory).getDistributeSessionableCache();
		String sessionId = PREFIX + "session";
		session.put(sessionId, "a", "1");
		assertEquals(Collections.singletonMap("a", "1"), session.getAll(sessionId));
		RedisSessionableCache sessions = (RedisSessionableCache) session;
		sessions.addSessionId(sessionId, "tenant@@@account");
		assertTrue(sessions.getSessionIds().contains(sessionId));
		try (Jedis jedis = redis("redis.serversForSession")) {
			// Session fields sit in a hash keyed "Session-" plus the session id on the session
			// server.
			assertEquals("1", jedis.hget("Session-" + sessionId, "a"));
		}
		session.remove(sessionId);
		sessions.removeSessionId(sessionId);
		assertFalse(sessions.existsSession(sessionId));
		assertFalse(sessions.getSessionIds().contains(sessionId));

		FIFOCache fifo = factory.getFIFOCache();
		String queue = PREFIX + "q";
		fifo.push(queue, "a");
		fifo.push(queue, "b", "c", "d");
		assertEquals("a", fifo.pop(queue));
		// Popping with a count takes up to that many from the head in push order.
		assertArrayEquals(new String[] { "b", "c" }, fifo.pop(queue, 2));
		// Only d is left, so asking for 5 returns one element.
		assertArrayEquals("stops when empty", new String[] { "d" }, fifo.pop(queue, 5));
		assertNull(fifo.pop(queue));
	}

	@Test
	public void insertListKeepsTheGivenOrder() throws Exception {
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("kdtest-cache-c2");
		String key = PREFIX + "l";
		cache.addList(key, new String[] { "a", "d" }, 60);
		// insertList returns how many it inserted, 2, and places b and c before the element at
		// index 1, so d moves to the end.
		assertEquals(2, cache.insertList(key, 1, new String[] { "b", "c" }));
		assertArrayEquals(new String[] { "a", "b", "c", "d" }, cache.getList(key));
		cache.remove(key);
	}

	@Test
	public void pipelinedModeQueuesUntilSync() throws Exception {
		RedisSessionlessCache cache = new RedisSessionlessCache("kdtest-cache-c2");
		String key = PREFIX + "p";
		cache.pipelinedMode();
		cache.put(key + "1", "v1", 60);
		cache.put(key + "2", "v2", 60);
		// In pipelined mode get gives null, because its reply only comes back with syncAndReturn.
		assertNull("queued", cache.get(key + "1"));
		try (Jedis jedis = redis("redis.serversForCache")) {
			assertFalse("not sent before sync", jedis.exists(key + "1"));
		}
		cache.get(key + "2");
		List<Object> replies = cache.syncAndReturn();
		// The replies come in queue order: two SET acknowledgements, then both GETs, including the
		// one whose value was not returned at the time.
		assertEquals(Arrays.asList("OK", "OK", "v1", "v2"), replies);
		cache.singleMode();
		assertEquals("v2", cache.get(key + "2"));
		cache.remove(new String[] { key + "1", key + "2" });
	}

	/**
	 * Ten rounds of switching between pipelined and single mode on one cache must finish in 30 s;
	 * a round that cannot get a connection fails by timeout instead of hanging.
	 */
	@Test(timeout = 30000)
	public void switchingModesGivesTheConnectionsBack() throws Exception {
		RedisSessionlessCache cache = new RedisSessionlessCache("kdtest-cache-c2");
		String key = PREFIX + "m";
		for (int i = 0; i < 10; i++) {
			cache.pipelinedMode();
			cache.get(key);
			cache.syncAndReturn();
			cache.singleMode();
			assertNull(cache.get(key));
		}
	}

	@Test
	public void expiry() throws Exception {
		RedisSessionlessCache cache = new RedisSessionlessCache("kdtest-cache-c2");
		String key = PREFIX + "e";
		try (Jedis jedis = redis("redis.serversForCache")) {
			cache.put(key + "1", "v", 1, TimeUnit.SECONDS);
			cache.put(key + "0", "v", 0, TimeUnit.SECONDS);
			cache.put(key + "d", "v");
			// Timeout 0 stores the key with no expiry, which Redis reports as ttl -1.
			assertEquals("timeout 0 keeps it", -1L, (long) jedis.ttl(key + "0"));
			// The two-argument put applies a default timeout; the test only requires it to exceed
			// 3500 seconds.
			assertTrue("the default timeout", jedis.ttl(key + "d") > 3500);
			// 2.1 s lets the 1 s key expire with some margin.
			Thread.sleep(2100);
			assertNull(cache.get(key + "1"));

			// the first expireAfter of a key is sent at once; a later one is left to the timer
			cache.expireAfter(key + "0", 100);
			assertTrue(jedis.ttl(key + "0") > 90);
			cache.expireAfter(key + "0", 1000);
			// The ttl is still at most 100, so the 1000 was not applied yet.
			assertTrue(jedis.ttl(key + "0") <= 100);
			// expireAfterImmediateEffect applies its timeout at once, even for a key that was
			// already given one.
			cache.expireAfterImmediateEffect(key + "0", 1000, TimeUnit.SECONDS);
			assertTrue(jedis.ttl(key + "0") > 900);
		} finally {
			// Key 1 has already expired, so only keys 0 and d are removed.
			cache.remove(new String[] { key + "0", key + "d" });
		}
	}
}
