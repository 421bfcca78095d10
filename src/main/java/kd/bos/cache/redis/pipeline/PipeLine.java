/*
 * Implements JedisClient by queuing each key command on the Jedis pipeline that getPipeline picks
 * for that key. Subclasses decide how keys map to pipelines and which client backs them.
 * Byte-array keys are decoded to strings only to pick the pipeline; the queued command still
 * carries the raw bytes. keys, getRedisInfo and getLogs skip the queue and run on the client.
 * JedisClientWrapper reads the replies through syncAndReturn and then calls close in a finally
 * block.
 */
package kd.bos.cache.redis.pipeline;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.redis.JedisClient;

import redis.clients.jedis.BinaryClient;
import redis.clients.jedis.PipelineBase;
import redis.clients.util.SafeEncoder;
import redis.clients.util.Slowlog;

/**
 * Commands queued on the connection(s) of one JedisClient; syncAndReturn() runs them and gives
 * their replies in call order. A queued command itself returns null, 0 or false, so callers that
 * unbox the reply still run.
 */
public abstract class PipeLine implements JedisClient {

	/**
	 * Subclasses run what is queued on every pipeline they hold; JedisClientWrapper calls this
	 * once, before close.
	 */
	public abstract List<Object> syncAndReturn();

	/**
	 * The pipeline the command on this key goes to.
	 */
	protected abstract PipelineBase getPipeline(String key);

	/**
	 * Backs the commands that are not queued, and close().
	 */
	protected abstract JedisClient getJedisClient();

	/**
	 * SafeEncoder decodes the bytes as UTF-8, so a byte key goes to the same pipeline as the
	 * string key whose UTF-8 bytes it holds.
	 */
	private PipelineBase getPipeline(byte[] key) {
		return getPipeline(SafeEncoder.encode(key));
	}

	/**
	 * Placeholder returns: object results give null, counts 0L and flags false; the real reply
	 * sits in syncAndReturn's list at this command's place.
	 */
	@Override
	public String get(String key) {
		getPipeline(key).get(key);
		return null;
	}

	@Override
	public byte[] get(byte[] key) {
		getPipeline(key).get(key);
		return null;
	}

	@Override
	public String set(String key, String value) {
		getPipeline(key).set(key, value);
		return null;
	}

	@Override
	public String set(String key, String value, String nxxx, String expx, int time) {
		getPipeline(key).set(key, value, nxxx, expx, time);
		return null;
	}

	@Override
	public String setex(String key, int seconds, String value) {
		getPipeline(key).setex(key, seconds, value);
		return null;
	}

	/**
	 * The interface declares primitive long, so the placeholder is 0.
	 */
	@Override
	public long setnx(byte[] key, byte[] value) {
		getPipeline(key).setnx(key, value);
		return 0;
	}

	/**
	 * Each key is queued as its own DEL on its own key's pipeline, so keys that route to different
	 * pipelines can be deleted in one call; an empty key array queues nothing, and the 0L is not
	 * the count removed.
	 */
	@Override
	public Long del(String... keys) {
		for (String key : keys) {
			getPipeline(key).del(key);
		}
		return 0L;
	}

	@Override
	public Long del(byte[] key) {
		getPipeline(key).del(key);
		return 0L;
	}

	/**
	 * false here does not mean the key is absent; only the synced reply says whether it exists.
	 */
	@Override
	public Boolean exists(String key) {
		getPipeline(key).exists(key);
		return false;
	}

	@Override
	public Boolean exists(byte[] key) {
		getPipeline(key).exists(key);
		return false;
	}

	@Override
	public Long expire(String key, int seconds) {
		getPipeline(key).expire(key, seconds);
		return 0L;
	}

	@Override
	public Long expire(byte[] key, int seconds) {
		getPipeline(key).expire(key, seconds);
		return 0L;
	}

	@Override
	public Long incr(String key) {
		getPipeline(key).incr(key);
		return 0L;
	}

	@Override
	public Long decr(String key) {
		getPipeline(key).decr(key);
		return 0L;
	}

	@Override
	public String type(String key) {
		getPipeline(key).type(key);
		return null;
	}

	@Override
	public String hget(String key, String field) {
		getPipeline(key).hget(key, field);
		return null;
	}

	@Override
	public byte[] hget(byte[] key, byte[] field) {
		getPipeline(key).hget(key, field);
		return null;
	}

	@Override
	public Long hset(String key, String field, String value) {
		getPipeline(key).hset(key, field, value);
		return 0L;
	}

	@Override
	public String hmset(String key, Map<String, String> hash) {
		getPipeline(key).hmset(key, hash);
		return null;
	}

	@Override
	public String hmset(byte[] key, Map<byte[], byte[]> hash) {
		getPipeline(key).hmset(key, hash);
		return null;
	}

	/**
	 * Returns null rather than an empty list, so a caller must not iterate the result before
	 * syncing.
	 */
	@Override
	public List<String> hmget(String key, String... fields) {
		getPipeline(key).hmget(key, fields);
		return null;
	}

	@Override
	public List<byte[]> hmget(byte[] key, byte[]... fields) {
		getPipeline(key).hmget(key, fields);
		return null;
	}

	@Override
	public Map<String, String> hgetAll(String key) {
		getPipeline(key).hgetAll(key);
		return null;
	}

	@Override
	public Set<String> hkeys(String key) {
		getPipeline(key).hkeys(key);
		return null;
	}

	@Override
	public Long hlen(String key) {
		getPipeline(key).hlen(key);
		return 0L;
	}

	@Override
	public Long hdel(String key, String... fields) {
		getPipeline(key).hdel(key, fields);
		return 0L;
	}

	@Override
	public Boolean hexists(String key, String field) {
		getPipeline(key).hexists(key, field);
		return false;
	}

	@Override
	public String lpop(String key) {
		getPipeline(key).lpop(key);
		return null;
	}

	@Override
	public Long rpush(String key, String... values) {
		getPipeline(key).rpush(key, values);
		return 0L;
	}

	@Override
	public Long llen(String key) {
		getPipeline(key).llen(key);
		return 0L;
	}

	@Override
	public String lindex(String key, int index) {
		getPipeline(key).lindex(key, index);
		return null;
	}

	@Override
	public String lset(String key, int index, String value) {
		getPipeline(key).lset(key, index, value);
		return null;
	}

	@Override
	public Long lrem(String key, int count, String value) {
		getPipeline(key).lrem(key, count, value);
		return 0L;
	}

	@Override
	public List<String> lrange(String key, int start, int end) {
		getPipeline(key).lrange(key, start, end);
		return null;
	}

	@Override
	public Long linsert(String key, BinaryClient.LIST_POSITION where, String pivot, String value) {
		getPipeline(key).linsert(key, where, pivot, value);
		return 0L;
	}

	@Override
	public Long sadd(String key, String... members) {
		getPipeline(key).sadd(key, members);
		return 0L;
	}

	@Override
	public Long srem(String key, String... members) {
		getPipeline(key).srem(key, members);
		return 0L;
	}

	@Override
	public Set<String> smembers(String key) {
		getPipeline(key).smembers(key);
		return null;
	}

	@Override
	public Long scard(String key) {
		getPipeline(key).scard(key);
		return 0L;
	}

	/**
	 * Not pipelined: runs at once on the client.
	 */
	@Override
	public Set<String> keys(String pattern) {
		return getJedisClient().keys(pattern);
	}

	/**
	 * Runs at once on the client, like keys, so the list returned is the real reply.
	 */
	@Override
	public List<Map> getRedisInfo() {
		return getJedisClient().getRedisInfo();
	}

	@Override
	public List<Slowlog> getLogs(long count) {
		return getJedisClient().getLogs(count);
	}

	/**
	 * Gives the connection back.
	 */
	@Override
	public void close() {
		// Only the client is closed here; JedisClientWrapper calls this in a finally block after
		// syncAndReturn.
		getJedisClient().close();
	}
}
