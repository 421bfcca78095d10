/*
 * Picks at construction where every command goes, and keeps that choice for the life of the
 * wrapper. In pipelined mode it builds a PipeLine that matches the concrete client class and sends
 * each command there. Those calls then return placeholders, and the real replies come only from
 * syncAndReturn. In single mode each command goes straight to the client. The closed flag is
 * shared by both release paths: syncAndReturn sets it in pipelined mode, and close sets it in
 * single mode.
 */
package kd.bos.cache.redis;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.redis.pipeline.ClusterJedisPipeLine;
import kd.bos.cache.redis.pipeline.CommonJedisPipeLine;
import kd.bos.cache.redis.pipeline.PipeLine;
import kd.bos.cache.redis.pipeline.ShardedJedisPipeLine;
import kd.bos.redis.JedisClient;
import kd.bos.redis.wrapper.ClusterJedisClient;
import kd.bos.redis.wrapper.CommonJedisClient;
import kd.bos.redis.wrapper.ShardedJedisClient;

import redis.clients.jedis.BinaryClient;
import redis.clients.util.Slowlog;

/**
 * A JedisClient in the cache's mode: single runs each command on the client; pipelined queues
 * the commands until syncAndReturn(), and close() leaves the queue open for it.
 */
public class JedisClientWrapper implements JedisClient {

	/**
	 * The client passed in; close() releases it directly only in single mode, while in pipelined
	 * mode the pipeline wraps it.
	 */
	private final JedisClient client;

	/**
	 * Null exactly in single mode; syncAndReturn and close test it to tell the two modes apart.
	 */
	private final PipeLine pipeline;

	/**
	 * The pipeline when pipelined, otherwise the client itself; every command method forwards
	 * here.
	 */
	private final JedisClient target;

	/**
	 * Lets close() release the client at most once; isClosed reports it.
	 */
	private boolean closed = false;

	public JedisClientWrapper(JedisClient client, RedisMode mode) {
		this.client = client;
		// Calling equals on the constant means a null mode falls through to single mode instead of
		// throwing.
		if (RedisMode.pipelined.equals(mode)) {
			pipeline = createPipeLine(client);
			target = pipeline;
		} else {
			pipeline = null;
			target = client;
		}
	}

	/**
	 * Chooses by runtime class; anything neither common nor sharded is cast to ClusterJedisClient,
	 * and that cast fails for any other client type.
	 */
	private static PipeLine createPipeLine(JedisClient client) {
		if (client instanceof CommonJedisClient) {
			return new CommonJedisPipeLine((CommonJedisClient) client);
		} else if (client instanceof ShardedJedisClient) {
			return new ShardedJedisPipeLine((ShardedJedisClient) client);
		} else {
			return new ClusterJedisPipeLine((ClusterJedisClient) client);
		}
	}

	/**
	 * True after close() in single mode or after syncAndReturn in pipelined mode.
	 */
	public boolean isClosed() {
		return closed;
	}

	/**
	 * Runs the queued commands and gives the connection back; the replies in call order (empty in
	 * single mode).
	 */
	public List<Object> syncAndReturn() {
		// In single mode the commands have already run and nothing is queued, so there are no
		// replies and closed stays as it was.
		if (pipeline == null) {
			return Collections.emptyList();
		}
		// The finally releases the connection and marks the wrapper closed even when running the
		// queue throws; the exception still reaches the caller.
		try {
			return pipeline.syncAndReturn();
		} finally {
			pipeline.close();
			closed = true;
		}
	}

	/**
	 * Does nothing in pipelined mode, so try-with-resources does not release the connection before
	 * syncAndReturn runs; the closed check stops a second close in single mode from closing the
	 * client again.
	 */
	@Override
	public void close() {
		if (pipeline == null && !closed) {
			client.close();
			closed = true;
		}
	}

	/**
	 * This and every command method below forward unchanged to target; in pipelined mode the value
	 * returned is PipeLine's placeholder, not the Redis reply.
	 */
	@Override
	public String get(String key) {
		return target.get(key);
	}

	@Override
	public byte[] get(byte[] key) {
		return target.get(key);
	}

	@Override
	public String set(String key, String value) {
		return target.set(key, value);
	}

	@Override
	public String set(String key, String value, String nxxx, String expx, int time) {
		return target.set(key, value, nxxx, expx, time);
	}

	@Override
	public String setex(String key, int seconds, String value) {
		return target.setex(key, seconds, value);
	}

	/**
	 * Declared as primitive long, so the pipelined placeholder here is 0, not null.
	 */
	@Override
	public long setnx(byte[] key, byte[] value) {
		return target.setnx(key, value);
	}

	/**
	 * When pipelined, each key becomes its own queued DEL, so syncAndReturn gets one reply per key
	 * and not one total.
	 */
	@Override
	public Long del(String... keys) {
		return target.del(keys);
	}

	@Override
	public Long del(byte[] key) {
		return target.del(key);
	}

	@Override
	public Boolean exists(String key) {
		return target.exists(key);
	}

	@Override
	public Boolean exists(byte[] key) {
		return target.exists(key);
	}

	@Override
	public Long expire(String key, int seconds) {
		return target.expire(key, seconds);
	}

	@Override
	public Long expire(byte[] key, int seconds) {
		return target.expire(key, seconds);
	}

	@Override
	public Long incr(String key) {
		return target.incr(key);
	}

	@Override
	public Long decr(String key) {
		return target.decr(key);
	}

	@Override
	public String type(String key) {
		return target.type(key);
	}

	@Override
	public String hget(String key, String field) {
		return target.hget(key, field);
	}

	@Override
	public byte[] hget(byte[] key, byte[] field) {
		return target.hget(key, field);
	}

	@Override
	public Long hset(String key, String field, String value) {
		return target.hset(key, field, value);
	}

	@Override
	public String hmset(String key, Map<String, String> hash) {
		return target.hmset(key, hash);
	}

	@Override
	public String hmset(byte[] key, Map<byte[], byte[]> hash) {
		return target.hmset(key, hash);
	}

	@Override
	public List<String> hmget(String key, String... fields) {
		return target.hmget(key, fields);
	}

	@Override
	public List<byte[]> hmget(byte[] key, byte[]... fields) {
		return target.hmget(key, fields);
	}

	@Override
	public Map<String, String> hgetAll(String key) {
		return target.hgetAll(key);
	}

	@Override
	public Set<String> hkeys(String key) {
		return target.hkeys(key);
	}

	@Override
	public Long hlen(String key) {
		return target.hlen(key);
	}

	@Override
	public Long hdel(String key, String... fields) {
		return target.hdel(key, fields);
	}

	@Override
	public Boolean hexists(String key, String field) {
		return target.hexists(key, field);
	}

	@Override
	public String lpop(String key) {
		return target.lpop(key);
	}

	@Override
	public Long rpush(String key, String... values) {
		return target.rpush(key, values);
	}

	@Override
	public Long llen(String key) {
		return target.llen(key);
	}

	@Override
	public String lindex(String key, int index) {
		return target.lindex(key, index);
	}

	@Override
	public String lset(String key, int index, String value) {
		return target.lset(key, index, value);
	}

	@Override
	public Long lrem(String key, int count, String value) {
		return target.lrem(key, count, value);
	}

	@Override
	public List<String> lrange(String key, int start, int end) {
		return target.lrange(key, start, end);
	}

	@Override
	public Long linsert(String key, BinaryClient.LIST_POSITION where, String pivot, String value) {
		return target.linsert(key, where, pivot, value);
	}

	@Override
	public Long sadd(String key, String... members) {
		return target.sadd(key, members);
	}

	@Override
	public Long srem(String key, String... members) {
		return target.srem(key, members);
	}

	@Override
	public Set<String> smembers(String key) {
		return target.smembers(key);
	}

	@Override
	public Long scard(String key) {
		return target.scard(key);
	}

	/**
	 * This and the next two methods return real results in both modes, because PipeLine runs them
	 * on the client at once instead of queuing them.
	 */
	@Override
	public Set<String> keys(String pattern) {
		return target.keys(pattern);
	}

	@Override
	public List<Map> getRedisInfo() {
		return target.getRedisInfo();
	}

	@Override
	public List<Slowlog> getLogs(long count) {
		return target.getLogs(count);
	}
}
