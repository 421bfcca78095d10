/*
 * Creates one pool per distinct url string, caches it for the life of the process, and wraps a
 * connection in the JedisClient that matches the pool type. computeIfAbsent builds each pool at
 * most once, even when several threads make the first call together. The url's prefix chooses a
 * cluster, a single node or sharded nodes, and parseNode splits each node's text. The same servers
 * written differently, such as with other spacing or order, get separate pools.
 */
package kd.bos.redis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import kd.bos.redis.wrapper.ClusterJedisClient;
import kd.bos.redis.wrapper.CommonJedisClient;
import kd.bos.redis.wrapper.ShardedJedisClient;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.ShardedJedisPool;

/**
 * Clients for the Redis urls of the redis.serversFor* settings, one pool per url:
 * <ul>
 * <li>redis:host:port[/password] — one node;</li>
 * <li>redis:host:port[/password],host:port[/password],... — nodes sharded by key;</li>
 * <li>cluster:host:port[/password];host:port... (or ",") — a Redis cluster.</li>
 * </ul>
 */
public class RedisFactory {

	/**
	 * Each value is a JedisPool, a ShardedJedisPool or a JedisCluster, depending on the url that
	 * created it.
	 */
	private static final Map<String, Object> poolMap = new ConcurrentHashMap<>();

	public static JedisClient getJedisClient(String url) {
		Object pool = getPool(url);
		if (pool instanceof JedisPool) {
			// Single and sharded pools hand out one connection per call; the cluster branch wraps
			// the shared JedisCluster itself.
			return new CommonJedisClient(((JedisPool) pool).getResource());
		} else if (pool instanceof ShardedJedisPool) {
			return new ShardedJedisClient(((ShardedJedisPool) pool).getResource());
		} else {
			return new ClusterJedisClient((JedisCluster) pool);
		}
	}

	/**
	 * The library's own client: a Jedis of the (first) node, to be closed by the caller, or the
	 * shared JedisCluster.
	 */
	public static Object $getJedisClientOriginal(String url) {
		if (url.toLowerCase().startsWith("cluster:")) {
			return getPool(url);
		}
		// Only the first node is used, pooled under its own single-node url:
		// "redis:h1:6379,h2:6379" gives the pool of "redis:h1:6379".
		String first = url.split(",")[0];
		return ((JedisPool) getPool(first)).getResource();
	}

	private static Object getPool(String url) {
		// Checked here because ConcurrentHashMap does not accept null keys.
		if (url == null) {
			throw new IllegalArgumentException("redis url is not set");
		}
		return poolMap.computeIfAbsent(url, RedisFactory::createPool);
	}

	private static Object createPool(String url) {
		String lower = url.toLowerCase();
		if (lower.startsWith("cluster:")) {
			Set<HostAndPort> nodes = new HashSet<>();
			String password = null;
			// Nodes may be separated by ';' or ','; when several nodes carry a password, the last
			// one read is used for the whole cluster.
			for (String node : url.substring("cluster:".length()).split("[;,]")) {
				String[] address = parseNode(node);
				nodes.add(new HostAndPort(address[0], Integer.parseInt(address[1])));
				if (address[2] != null) {
					password = address[2];
				}
			}
			// Uses the library's default connection and socket timeouts and at most 5 attempts per
			// command.
			return new JedisCluster(nodes, Protocol.DEFAULT_TIMEOUT, Protocol.DEFAULT_TIMEOUT, 5, password,
					new GenericObjectPoolConfig());
		}
		if (!lower.startsWith("redis:")) {
			throw new IllegalArgumentException("unsupported redis url: " + url);
		}
		String[] nodes = url.substring("redis:".length()).split(",");
		// A url with exactly one node gives a plain pool; a null password means no AUTH is sent.
		if (nodes.length == 1) {
			String[] address = parseNode(nodes[0]);
			return new JedisPool(new GenericObjectPoolConfig(), address[0], Integer.parseInt(address[1]),
					Protocol.DEFAULT_TIMEOUT, address[2]);
		}
		// Two or more nodes become shards, and the pool spreads keys across them.
		List<JedisShardInfo> shards = new ArrayList<>();
		for (String node : nodes) {
			String[] address = parseNode(node);
			JedisShardInfo shard = new JedisShardInfo(address[0], Integer.parseInt(address[1]));
			shard.setPassword(address[2]);
			shards.add(shard);
		}
		return new ShardedJedisPool(new GenericObjectPoolConfig(), shards);
	}

	/** "host:port[/password]" as {host, port, password or null}. */
	private static String[] parseNode(String node) {
		String password = null;
		// The password is split off first, so it may contain ':'; "h:6379/pw" gives
		// {"h","6379","pw"}.
		int slash = node.indexOf('/');
		if (slash >= 0) {
			password = node.substring(slash + 1);
			node = node.substring(0, slash);
		}
		// The last colon of the remaining text separates host from port; a node without a colon
		// makes substring throw, and a port that is not numeric fails later in parseInt.
		int colon = node.lastIndexOf(':');
		return new String[] { node.substring(0, colon).trim(), node.substring(colon + 1).trim(), password };
	}
}
