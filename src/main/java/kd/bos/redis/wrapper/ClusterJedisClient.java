/*
 * Wraps a JedisCluster behind the AbstractJedisClient API. Single-key commands go straight to the
 * cluster, which sends each key to the node that owns its slot. Multi-key deletes are split into
 * one call per key. Keys, server info and slow logs are gathered by visiting every node pool that
 * the cluster knows and borrowing one connection from each.
 */
package kd.bos.redis.wrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.JedisPool;
import redis.clients.util.Slowlog;

/**
 * A Redis cluster. The JedisCluster is shared by every client of the same address, so close()
 * leaves it open.
 */
public class ClusterJedisClient extends AbstractJedisClient {

	/**
	 * Supplied from outside and never replaced. close() leaves it untouched, so this client can
	 * still be used after close().
	 */
	private final JedisCluster jedisCluster;

	public ClusterJedisClient(JedisCluster jedisCluster) {
		this.jedisCluster = jedisCluster;
	}

	public JedisCluster getJedisCluster() {
		return jedisCluster;
	}

	@Override
	protected JedisCommands commands() {
		return jedisCluster;
	}

	@Override
	public byte[] get(byte[] key) {
		return jedisCluster.get(key);
	}

	@Override
	public long setnx(byte[] key, byte[] value) {
		return jedisCluster.setnx(key, value);
	}

	@Override
	public Long del(String... keys) {
		long count = 0;
		for (String key : keys) {
			count += jedisCluster.del(key);
		}
		return count;
	}

	@Override
	public Long del(byte[] key) {
		return jedisCluster.del(key);
	}

	@Override
	public Boolean exists(byte[] key) {
		return jedisCluster.exists(key);
	}

	@Override
	public Long expire(byte[] key, int seconds) {
		return jedisCluster.expire(key, seconds);
	}

	@Override
	public Set<String> keys(String pattern) {
		// Collected into a set, so a key reported by more than one node appears only once.
		Set<String> keys = new HashSet<>();
		for (JedisPool pool : jedisCluster.getClusterNodes().values()) {
			// try-with-resources returns each borrowed node connection to its pool, even when KEYS
			// fails on that node.
			try (Jedis node = pool.getResource()) {
				keys.addAll(node.keys(pattern));
			}
		}
		return keys;
	}

	@Override
	public byte[] hget(byte[] key, byte[] field) {
		return jedisCluster.hget(key, field);
	}

	@Override
	public String hmset(byte[] key, Map<byte[], byte[]> hash) {
		return jedisCluster.hmset(key, hash);
	}

	@Override
	public List<byte[]> hmget(byte[] key, byte[]... fields) {
		return jedisCluster.hmget(key, fields);
	}

	@Override
	public List<Map> getRedisInfo() {
		List<Map> infos = new ArrayList<>();
		for (JedisPool pool : jedisCluster.getClusterNodes().values()) {
			try (Jedis node = pool.getResource()) {
				// Adds one parsed map per node, in the iteration order of getClusterNodes().
				infos.add(parseInfo(node.info()));
			}
		}
		return infos;
	}

	@Override
	public List<Slowlog> getLogs(long count) {
		List<Slowlog> logs = new ArrayList<>();
		for (JedisPool pool : jedisCluster.getClusterNodes().values()) {
			try (Jedis node = pool.getResource()) {
				// Asks each node for up to count entries, so with 3 nodes and count 10 the list
				// can hold 30 entries. They are grouped by node, not sorted by time.
				logs.addAll(node.slowlogGet(count));
			}
		}
		return logs;
	}

	@Override
	public void close() {
	}
}
