package kd.bos.redis;

import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.BinaryClient;
import redis.clients.util.Slowlog;

/**
 * The Redis commands the platform uses, over a single node, a sharded set of nodes or a cluster.
 * close() gives the connection back (it does not close a shared pool).
 */
public interface JedisClient extends AutoCloseable {

	String get(String key);

	byte[] get(byte[] key);

	String set(String key, String value);

	String setex(String key, int seconds, String value);

	/** SET with NX or XX and EX or PX, as one command. */
	String set(String key, String value, String nxxx, String expx, int time);

	long setnx(byte[] key, byte[] value);

	Long del(String... keys);

	Long del(byte[] key);

	Boolean exists(String key);

	Boolean exists(byte[] key);

	Long expire(String key, int seconds);

	Long expire(byte[] key, int seconds);

	Long incr(String key);

	Long decr(String key);

	Set<String> keys(String pattern);

	String type(String key);

	String hget(String key, String field);

	byte[] hget(byte[] key, byte[] field);

	Long hset(String key, String field, String value);

	String hmset(String key, Map<String, String> hash);

	String hmset(byte[] key, Map<byte[], byte[]> hash);

	List<String> hmget(String key, String... fields);

	List<byte[]> hmget(byte[] key, byte[]... fields);

	Map<String, String> hgetAll(String key);

	Set<String> hkeys(String key);

	Long hlen(String key);

	Long hdel(String key, String... fields);

	Boolean hexists(String key, String field);

	String lpop(String key);

	Long rpush(String key, String... values);

	Long llen(String key);

	String lindex(String key, int index);

	String lset(String key, int index, String value);

	Long lrem(String key, int count, String value);

	List<String> lrange(String key, int start, int end);

	Long linsert(String key, BinaryClient.LIST_POSITION where, String pivot, String value);

	Long sadd(String key, String... members);

	Long srem(String key, String... members);

	Set<String> smembers(String key);

	Long scard(String key);

	/** INFO of every node, one map of its "name:value" lines per node. */
	List<Map> getRedisInfo();

	/** The newest slow log entries of every node, at most count from each. */
	List<Slowlog> getLogs(long count);

	@Override
	void close();
}
