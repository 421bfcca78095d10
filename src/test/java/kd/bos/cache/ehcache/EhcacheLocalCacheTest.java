/*
 * Checks the local memory caches against a cluster of this JVM's own, which CacheTestCluster.load
 * sets up before any cache is asked for. The first test covers put, get, remove and idle expiry in
 * this JVM. It then starts this same class as a child JVM: its main method caches two entries and
 * waits for removals broadcast from here, and its exit code carries the verdict. The second test
 * checks how the type and region entries of the XML set a cache's timeout and size, and that a
 * region missing from it is refused.
 */
package kd.bos.cache.ehcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.rabbitmq.client.Channel;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.CacheTestCluster;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.ModifyCachedValue;
import kd.bos.config.client.ConfigurationFactory;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.mq.rabbit.ChannelFactory;

/**
 * C1 on this machine's ZooKeeper and RabbitMQ: local memory caches of CacheFactory.getCommonCacheFactory() on ehcache, limits from
 * bos.jvmcache.config, and a remove broadcast to a second node (a child JVM of the same cluster).
 */
public class EhcacheLocalCacheTest {

	private static final String REGION = "kdtest-cache-c1";

	/** A region configured by bos.jvmcache.config: its own limits, and a type "short" of its own. */
	private static final String CONFIG = "<root><region name=\"kdtest-cache-cfg\" timeout=\"60\" maxItemSize=\"2\">"
			+ "<type name=\"short\" timeout=\"1\" maxItemSize=\"10\"/></region></root>";

	@BeforeClass
	public static void settings() throws Exception {
		CacheTestCluster.load();
		// Set in the class setup so the limits are in place before the second test asks for the
		// kdtest-cache-cfg region.
		System.setProperty("bos.jvmcache.config", CONFIG);
	}

	@AfterClass
	public static void deleteExchange() throws Exception {
		Channel channel = ChannelFactory.getChannel("broadcast");
		// The fanout exchange is named after the cluster, so only this run's broadcast exchange is
		// deleted once both tests are done.
		channel.exchangeDelete("exchange_fanout_" + Instance.getClusterName());
		channel.close();
	}

	private static LocalMemoryCache c1Cache() {
		CacheConfigInfo info = new CacheConfigInfo();
		// With timeout 1, an entry left untouched for 1.5 s is expected to be gone, so the timeout
		// counts seconds of idle time.
		info.setTimeout(1);
		info.setMaxItemSize(100);
		return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(REGION, "bd", info);
	}

	/** The other node: caches k=v (type bd) and m=old (type bd2), says READY, and exits 0 once broadcasts removed both. */
	public static void main(String[] args) throws Exception {
		// Reads the configUrl, clusterName and appName system properties that the parent passes on
		// the command line, so this node joins the parent's cluster.
		ConfigurationFactory.getGlobalConfiguration();
		CacheConfigInfo info = new CacheConfigInfo();
		// A 60 s timeout outlasts the 30 s wait below, so only a broadcast can take these entries
		// away.
		info.setTimeout(60);
		LocalMemoryCache cache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(REGION, "bd", info);
		cache.put("k", "v");
		LocalMemoryCache other = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(REGION, "bd2", info);
		other.put("m", "old");
		// registers this node's broadcast consumer
		Class.forName(EhcacheMemoryCacheClusterNotify.class.getName());
		// The parent reads lines until this marker, so it sends nothing before both entries exist
		// and the consumer is registered.
		System.out.println("READY");
		// Polls every 100 ms for at most 300 rounds, about 30 s, and stops as soon as both keys
		// are gone.
		for (int i = 0; i < 300 && (cache.contains("k") || other.contains("m")); i++) {
			Thread.sleep(100);
		}
		System.out.println("k=" + cache.get("k") + " m=" + other.get("m"));
		// Exit code 1 means a key survived, and the line printed above ends up in the parent's
		// failure message.
		System.exit(cache.contains("k") || other.contains("m") ? 1 : 0);
	}

	@Test
	public void putGetRemoveExpireAndBroadcastRemove() throws Exception {
		LocalMemoryCache cache = c1Cache();
		cache.put("a", "1");
		cache.put("b", "2");
		assertEquals("1", cache.get("a"));
		assertEquals("2", cache.get(new String[] { "a", "b" }).get("b"));
		cache.remove("a");
		assertNull(cache.get("a"));
		assertTrue(cache.contains("b"));
		// 1.5 s is past the 1 s timeout from c1Cache, so b idles out; a was already removed.
		Thread.sleep(1500);
		assertFalse("idle past its timeout", cache.contains("b"));

		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The child gets the same JVM binary and class path, this cluster's settings, and a random
		// instanceId so that it counts as another node.
		ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				"-DconfigUrl=" + System.getProperty("configUrl"), "-DclusterName=" + Instance.getClusterName(),
				"-DappName=" + Instance.getAppName(),
				"-DinstanceId=kdtest-cache-node2-" + UUID.randomUUID(), EhcacheLocalCacheTest.class.getName());
		// Merging stderr into stdout lets one reader collect all of the child's output and keeps
		// the child from blocking on an unread error pipe.
		pb.redirectErrorStream(true);
		Process node2 = pb.start();
		List<String> out = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(node2.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null && !line.equals("READY")) {
				out.add(line);
			}
			// If the child closes its output before READY, line is null and the message shows what
			// it printed.
			assertEquals("node2 did not start: " + out, "READY", line);
			// This JVM never put k; the removal is expected to reach the child through the
			// broadcast.
			cache.remove("k");
			// this node has no local cache of type bd2: the change only goes to the others
			new ModifyCachedValue<String>().updateDBAndCache(v -> { }, REGION, "bd2", "m", "new");
			// Reads to the end of the stream, which comes when the child exits after at most its
			// 30 s loop.
			while ((line = reader.readLine()) != null) {
				out.add(line);
			}
		} finally {
			// The wait is capped at 40 s, and destroy ends a child that hangs; exitValue below
			// needs the child to have ended.
			node2.waitFor(40, TimeUnit.SECONDS);
			node2.destroy();
		}
		assertEquals("node2 output: " + out, 0, node2.exitValue());
	}

	@Test
	public void limitsComeFromTypeThenRegionConfig() throws Exception {
		CacheFactory factory = CacheFactory.getCommonCacheFactory();
		// No CacheConfigInfo is passed, so the limits come from bos.jvmcache.config: the type
		// short has timeout 1 and 10 items.
		LocalMemoryCache shortType = factory.$getOrCreateLocalMemoryCache("kdtest-cache-cfg", "short");
		shortType.put("x", "1");
		assertEquals("1", shortType.get("x"));
		Thread.sleep(1500);
		assertNull("type timeout 1 s", shortType.get("x"));

		// no config of its own: the region's 2 items
		LocalMemoryCache other = factory.$getOrCreateLocalMemoryCache("kdtest-cache-cfg", "other");
		// Type other has no entry of its own, so the region's limit of 2 items applies and only
		// two of the five keys should remain; which two is not checked.
		for (int i = 0; i < 5; i++) {
			other.put("k" + i, "v" + i);
		}
		int kept = 0;
		for (int i = 0; i < 5; i++) {
			kept += other.contains("k" + i) ? 1 : 0;
		}
		assertEquals(2, kept);

		// $getLocalMemoryCache only looks a cache up, and type never was never created, so it
		// gives null.
		assertNull(factory.$getLocalMemoryCache("kdtest-cache-cfg", "never"));
		try {
			// The region is absent from CONFIG and no CacheConfigInfo is given, so creating the
			// cache throws KDException.
			factory.$getOrCreateLocalMemoryCache("kdtest-cache-unconfigured", "x");
			fail("a region without config");
		} catch (KDException e) {
			// not configured
		}
	}
}
