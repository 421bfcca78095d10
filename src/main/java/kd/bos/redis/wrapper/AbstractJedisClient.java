/*
 * Implements the string-keyed, single-key commands of JedisClient once, by forwarding each call to
 * the JedisCommands that the subclass returns, so single, sharded and cluster clients share this
 * code. commands() is called again for every command, and results are returned unchanged.
 * Subclasses supply commands() and the remaining methods: byte-array keys, multi-key del, keys,
 * getRedisInfo, getLogs and close. parseInfo helps them turn INFO text into maps.
 */
package kd.bos.redis.wrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.redis.JedisClient;

import redis.clients.jedis.BinaryClient;
import redis.clients.jedis.JedisCommands;

/**
 * The string commands, which single, sharded and cluster connections all offer through
 * JedisCommands; the subclasses add the binary, multi-key and per-node commands.
 */
abstract class AbstractJedisClient implements JedisClient {

	/**
	 * The connection used by every forwarded command here; it is asked for again on each call.
	 */
	protected abstract JedisCommands commands();

	/** INFO text as a map of its "name:value" lines. */
	protected static Map<String, String> parseInfo(String info) {
		Map<String, String> map = new HashMap<>();
		// Lines are split on "\n" or "\r\n". Section headers starting with '#' and lines without a
		// colon after their first character are dropped, and only the first colon splits: "a:b:c"
		// maps a to "b:c".
		for (String line : info.split("\r?\n")) {
			int i = line.indexOf(':');
			if (i > 0 && !line.startsWith("#")) {
				map.put(line.substring(0, i), line.substring(i + 1));
			}
		}
		return map;
	}

	@Override
	public String get(String key) {
		return commands().get(key);
	}

	@Override
	public String set(String key, String value) {
		return commands().set(key, value);
	}

	@Override
	public String set(String key, String value, String nxxx, String expx, int time) {
		// NX or XX and the expiry are sent as one SET, so the existence check and the write happen
		// together.
		return commands().set(key, value, nxxx, expx, time);
	}

	@Override
	public String setex(String key, int seconds, String value) {
		return commands().setex(key, seconds, value);
	}

	@Override
	public Boolean exists(String key) {
		return commands().exists(key);
	}

	@Override
	public Long expire(String key, int seconds) {
		return commands().expire(key, seconds);
	}

	@Override
	public Long incr(String key) {
		// Redis treats a missing key as 0 before incrementing, so the first incr gives 1.
		return commands().incr(key);
	}

	@Override
	public Long decr(String key) {
		return commands().decr(key);
	}

	@Override
	public String type(String key) {
		return commands().type(key);
	}

	@Override
	public String hget(String key, String field) {
		return commands().hget(key, field);
	}

	@Override
	public Long hset(String key, String field, String value) {
		return commands().hset(key, field, value);
	}

	@Override
	public String hmset(String key, Map<String, String> hash) {
		return commands().hmset(key, hash);
	}

	@Override
	public List<String> hmget(String key, String... fields) {
		return commands().hmget(key, fields);
	}

	@Override
	public Map<String, String> hgetAll(String key) {
		return commands().hgetAll(key);
	}

	@Override
	public Set<String> hkeys(String key) {
		return commands().hkeys(key);
	}

	@Override
	public Long hlen(String key) {
		return commands().hlen(key);
	}

	@Override
	public Long hdel(String key, String... fields) {
		return commands().hdel(key, fields);
	}

	@Override
	public Boolean hexists(String key, String field) {
		return commands().hexists(key, field);
	}

	@Override
	public String lpop(String key) {
		return commands().lpop(key);
	}

	@Override
	public Long rpush(String key, String... values) {
		return commands().rpush(key, values);
	}

	@Override
	public Long llen(String key) {
		return commands().llen(key);
	}

	@Override
	public String lindex(String key, int index) {
		return commands().lindex(key, index);
	}

	@Override
	public String lset(String key, int index, String value) {
		return commands().lset(key, index, value);
	}

	@Override
	public Long lrem(String key, int count, String value) {
		// Redis reads count's sign: positive removes from the head, negative from the tail, and 0
		// removes every match.
		return commands().lrem(key, count, value);
	}

	@Override
	public List<String> lrange(String key, int start, int end) {
		// Both bounds are inclusive, and negative ones count from the end, so 0 and -1 return the
		// whole list.
		return commands().lrange(key, start, end);
	}

	@Override
	public Long linsert(String key, BinaryClient.LIST_POSITION where, String pivot, String value) {
		return commands().linsert(key, where, pivot, value);
	}

	@Override
	public Long sadd(String key, String... members) {
		// The reply counts only members that were newly added; members already in the set are not
		// counted.
		return commands().sadd(key, members);
	}

	@Override
	public Long srem(String key, String... members) {
		return commands().srem(key, members);
	}

	@Override
	public Set<String> smembers(String key) {
		return commands().smembers(key);
	}

	@Override
	public Long scard(String key) {
		return commands().scard(key);
	}
}
