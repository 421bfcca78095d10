/*
 * Drives the monitor's Redis page and speed-test page against live backends. The first test writes
 * a key with JedisClient, reads it back through the page and deletes it in finally. The second
 * uses Redis, KSQL and ZooKeeper on this node first. It then expects one row per backend in the
 * speed-test table, none of them failed.
 */
package kd.bos.monitor.redis;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBTestSupport;
import kd.bos.monitor.MonitorTestNode;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.zk.ZKFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Redis page of redis.serversForCache (INFO, a key's value) and the speed tests of the
 * node's Redis pools, ZooKeeper clients and KSQL connections.
 */
public class RedisPagesTest {

	/**
	 * Unlike the RabbitMQ queue name, the runtime name is used here as it is.
	 */
	private static final String KEY = "monitor-test-" + ManagementFactory.getRuntimeMXBean().getName();

	@BeforeClass
	public static void setUp() throws Exception {
		MonitorTestNode.start();
	}

	@Test
	public void redisPageShowsInfoAndAKey() throws Exception {
		String url = System.getProperty("redis.serversForCache");
		try (JedisClient client = RedisFactory.getJedisClient(url)) {
			client.set(KEY, "value-of-test");
			// Everything after the first ':' of the property, so a value "a:b:c" gives the server
			// "b:c"; this is the form the page prints in its title.
			String server = url.substring(url.indexOf(':') + 1);
			String page = MonitorTestNode.get("/monitor/redis?server=" + server + "&key=" + KEY);
			assertTrue(page, page.contains("Redis:" + server + " runtime info"));
			assertTrue(page, page.contains("redis_version"));
			assertTrue(page, page.contains("value:value-of-test"));
		} finally {
			// A fresh client is taken for cleanup, so the key is removed even when an assertion or
			// the first client failed.
			try (JedisClient client = RedisFactory.getJedisClient(url)) {
				client.del(KEY);
			}
		}
	}

	@Test
	public void speedTestTimesRedisZooKeeperAndKSQL() throws Exception {
		try (JedisClient client = RedisFactory.getJedisClient(System.getProperty("redis.serversForCache"))) {
			// Uses a client on redis.serversForCache before the page is read; the page is then
			// expected to list exactly that server string with its redis operations.
			client.get(KEY);
		}
		// the data sources of data centres 1001 and 1002 open KSQL connections; 1002 (PostgreSQL) gets the shipped dual
		DBTestSupport.setupMC();
		// Creates the dual table on the local PostgreSQL database before that account's connection
		// is opened.
		DBTestSupport.runScript("jdbc:postgresql://127.0.0.1:5432/test?user=postgres", "/kd/bos/ksql/dual.postgresql.sql");
		// Each account enters its data center, runs one query through its data source and always
		// exits, so both MariaDB and PostgreSQL have opened KSQL connections by the time the page
		// is read.
		for (String account : new String[] { DBTestSupport.MARIADB_ACCOUNT, DBTestSupport.POSTGRESQL_ACCOUNT }) {
			DBTestSupport.enter(account);
			try {
				DB.exitsTable(DBRoute.basedata, "t_mc_datacenter");
			} finally {
				DBTestSupport.exit();
			}
		}
		DBTestSupport.cleanupMC();
		String page = MonitorTestNode.get("/monitor/speedtest");
		// The first line of a monitor answer is its status, so "200\n" means the page itself
		// succeeded.
		assertTrue(page, page.startsWith("200\n"));
		assertTrue(page, page.contains("<td>" + System.getProperty("redis.serversForCache") + "</td><td>redis (set/get/del)</td>"));
		assertTrue(page, page.contains("<td>zookeeper:" + ZKFactory.getZkAddress(System.getProperty("configUrl"))
				+ "</td><td>zk (createPath/del)</td>"));
		assertTrue(page, page.contains("<td>mariadb://127.0.0.1:3306/test</td><td>Connection (select 1 from dual)</td>"));
		assertTrue(page, page.contains("<td>postgresql://127.0.0.1:5432/test</td><td>Connection (select 1 from dual)</td>"));
		// a failed test (time 0) tells its exception
		assertFalse(page, page.contains("exception:"));
		assertFalse(page, page.contains("<td>-1</td>"));
	}
}
