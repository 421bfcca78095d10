/*
 * Wraps one Jedis connection behind the AbstractJedisClient API. Every command runs directly on
 * that connection, including a multi-key DEL. close() hands the connection back, so the client
 * must not be used afterwards.
 */
package kd.bos.redis.wrapper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.Pipeline;
import redis.clients.util.Slowlog;

/**
 * A connection to one Redis node, borrowed from its pool; close() returns it.
 */
public class CommonJedisClient extends AbstractJedisClient {

	private final Jedis jedis;

	public CommonJedisClient(Jedis jedis) {
		this.jedis = jedis;
	}

	/**
	 * The pipeline runs on this client's connection, so it has to be synced before close() returns
	 * that connection.
	 */
	public Pipeline pipelined() {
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
		// Sends one DEL with all the keys and returns how many of them existed.
		return jedis.del(keys);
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
		return jedis.keys(pattern);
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
		// Wrapped in a one-element list so callers read the same shape as the multi-node clients.
		return Collections.<Map>singletonList(parseInfo(jedis.info()));
	}

	@Override
	public List<Slowlog> getLogs(long count) {
		return jedis.slowlogGet(count);
	}

	@Override
	public void close() {
		// Ends the connection's use by this client, so any later call on this object uses a
		// connection it no longer owns.
		jedis.close();
	}
}
