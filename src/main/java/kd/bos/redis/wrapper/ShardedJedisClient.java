/*
 * Wraps a ShardedJedis behind the AbstractJedisClient API. Single-key commands are routed by
 * ShardedJedis to the shard that the key hashes to. Deletes, key listing, info and slow logs work
 * shard by shard, visiting every connection from getAllShards().
 */
package kd.bos.redis.wrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPipeline;
import redis.clients.util.Slowlog;

/**
 * Connections to several Redis nodes, each key kept on the node its hash picks; borrowed from a
 * sharded pool, close() returns them.
 */
public class ShardedJedisClient extends AbstractJedisClient {

	private final ShardedJedis jedis;

	public ShardedJedisClient(ShardedJedis jedis) {
		this.jedis = jedis;
	}

	/**
	 * The pipeline queues commands on the shard connections held by this client, so it must be
	 * synced before close().
	 */
	public ShardedJedisPipeline pipelined() {
		return jedis.pipelined();
	}

	@Override
	protected JedisCommands commands() {
		return jedis;
	}

	@Override
	public byte[] get(byte[] key) {
		return jedis.get(key);
	}

	@Override
	public long setnx(byte[] key, byte[] value) {
		return jedis.setnx(key, value);
	}

	@Override
	public Long del(String... keys) {
		long count = 0;
		for (String key : keys) {
			count += jedis.del(key);
		}
		return count;
	}

	@Override
	public Long del(byte[] key) {
		return jedis.del(key);
	}

	@Override
	public Boolean exists(byte[] key) {
		return jedis.exists(key);
	}

	@Override
	public Long expire(byte[] key, int seconds) {
		return jedis.expire(key, seconds);
	}

	@Override
	public Set<String> keys(String pattern) {
		// Duplicate names across shards are merged by the set. KEYS runs once on every shard.
		Set<String> keys = new HashSet<>();
		// The shard connections belong to the ShardedJedis, so they are not closed here. They go
		// back to the pool when close() runs.
		for (Jedis shard : jedis.getAllShards()) {
			keys.addAll(shard.keys(pattern));
		}
		return keys;
	}

	@Override
	public byte[] hget(byte[] key, byte[] field) {
		return jedis.hget(key, field);
	}

	@Override
	public String hmset(byte[] key, Map<byte[], byte[]> hash) {
		return jedis.hmset(key, hash);
	}

	@Override
	public List<byte[]> hmget(byte[] key, byte[]... fields) {
		return jedis.hmget(key, fields);
	}

	@Override
	public List<Map> getRedisInfo() {
		List<Map> infos = new ArrayList<>();
		for (Jedis shard : jedis.getAllShards()) {
			// Adds one map per shard, in getAllShards() order.
			infos.add(parseInfo(shard.info()));
		}
		return infos;
	}

	@Override
	public List<Slowlog> getLogs(long count) {
		List<Slowlog> logs = new ArrayList<>();
		for (Jedis shard : jedis.getAllShards()) {
			// Each shard returns up to count entries. With 4 shards and count 5 the list can hold
			// 20, grouped by shard.
			logs.addAll(shard.slowlogGet(count));
		}
		return logs;
	}

	@Override
	public void close() {
		jedis.close();
	}
}
