/*
 * Redis-backed cache for plain string values, hashes addressed by a "type" name, lists, sets and
 * counters. Each public operation opens a trace span and an audit record, gets a JedisClient, runs
 * one or more Redis commands, and closes the client in a finally block; any failure is rethrown as
 * a KDException. createJedisClient resolves the Redis URL per region from system properties, and
 * getRedisUrl also attaches this instance to a per-URL RedisSessionlessTimerExpire kept in a
 * static map shared by all instances. Writes routed through _expireKey send EXPIRE only the first
 * time that timer sees a key, and later only record timeouts and touch times in its maps.
 */
package kd.bos.cache.redis;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.cache.CacheConfigKeys;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import redis.clients.jedis.BinaryClient;
import redis.clients.jedis.MultiKeyCommands;

/**
 * 分布式会话无关缓存实现
 */
public class RedisSessionlessCache extends AbstractRedisSessionCache implements DistributeSessionlessCache {
	/**
	 * Audit categories passed as the first argument of every Audit.audit call in this class.
	 */
	private static final String audit_names = "redis,redis_sessionless";
	/**
	 * Component name given to every TraceSpan created here; the second argument of Tracer.create
	 * names the operation.
	 */
	private static final String trace_name = "RedisSessionlessCache";

	private Log log = LogFactory.getLog(RedisSessionlessCache.class);

	/**
	 * System property read on every getDefaultTimeout call, so a change takes effect without
	 * rebuilding the cache.
	 */
	private final String DEFAULT_TIMEOUT_KEY = "redis.defaulttimeout";

	/**
	 * Fallback expiry in seconds, 3600 being one hour, used when the property is absent or does
	 * not parse.
	 */
	private final int DEFAULT_TIMEOUT = 3600;

	/**
	 * Never null after construction, because the constructor maps a null region to an empty
	 * string; getRedisUrl uses it to build the region-specific configuration key.
	 */
	private String region;

	/**
	 * One expiry timer per Redis URL, shared by every instance in the JVM, so instances that point
	 * at the same server share one set of expiry bookkeeping maps.
	 */
	private static Map<String, RedisSessionlessTimerExpire> timerMap = new ConcurrentHashMap<String, RedisSessionlessTimerExpire>();

	/**
	 * Stays null until getRedisUrl has run on this instance, and _expireKey dereferences it.
	 */
	private RedisSessionlessTimerExpire timerExpire;

	public RedisSessionlessCache(String region) {
		this.region = (region == null) ? "" : region;
	}

	/**
	 * Closes the client whether or not the call failed; the exception flag plays no part here, and
	 * a null client is skipped.
	 */
	protected void release(JedisClient jedis, boolean exception) {
		if (jedis != null) {
			jedis.close();
		}
	}

	/**
	 * The property value is trimmed before parsing, so " 600 " gives 600 and "abc" is logged and
	 * gives 3600. A negative number parses and is returned unchanged.
	 */
	private int getDefaultTimeout() {
		String value = System.getProperty(DEFAULT_TIMEOUT_KEY);
		if (value != null) {
			try {
				return Integer.parseInt(value.trim());
			} catch (Throwable e) {
				log.error(DEFAULT_TIMEOUT_KEY + " is not legal integer: " + value);
				return DEFAULT_TIMEOUT;
			}
		}
		return DEFAULT_TIMEOUT;
	}

	/**
	 * Looks up the region-specific key first and falls back to the key built from null. Because
	 * region is never null, the fallback runs whenever the regional property is unset.
	 */
	protected String getRedisUrl() {
		String redisUrl = null;
		String regionName = this.region;
		String key = CacheConfigKeys.getSessionlessConfigKey(regionName);
		redisUrl = System.getProperty(key);
		if (redisUrl == null) {
			if (regionName != null) {
				key = CacheConfigKeys.getSessionlessConfigKey(null);
				redisUrl = System.getProperty(key);
			}
		}

		/**
		 * launch timer to expire the key map for the redisUrl
		 * there might be several redis cluster.
		 */
		if (!timerMap.containsKey(redisUrl) || timerExpire == null) {
			// The unlocked check above skips locking once the URL is registered and this instance
			// already holds its timer. The check repeated under the lock makes sure two instances
			// racing on the same URL create only one timer.
			synchronized (timerMap) {
				if (!timerMap.containsKey(redisUrl)) {
					timerMap.put(redisUrl, new RedisSessionlessTimerExpire(redisUrl, this));
				}
			}
			// Every instance reads back whichever timer won the race, so all instances on one URL
			// refer to the same object.
			timerExpire = timerMap.get(redisUrl);
		}

		return redisUrl;
	}

	/**
	 * Delegates to the three-argument overload with the configured default timeout.
	 */
	@Override
	public void put(String key, String value) {
		put(key, value, getDefaultTimeout());
	}

	@Override
	public void put(String key, String value, int timeoutPeriod, TimeUnit timeUnit) {
		int timeout = toExpireTime(timeoutPeriod, timeUnit);
		// try-with-resources closes the span and the audit record after the Redis call, including
		// when it throws.
		try (TraceSpan span = Tracer.create(trace_name, "put");
			 Auditable audit = Audit.audit(audit_names, "put", key, value)) {

			span.addTag("key", key);
			span.addTag("value", truncateValue(value));
			span.addTag("timeout", timeout + "");

			JedisClient jedis = getJedis();
			boolean exception = false;
			try {
				// A positive timeout uses SETEX and zero uses a plain SET with no expiry. For
				// example, 90 SECONDS gives SETEX key 90 value, and 0 gives SET key value. This
				// path does not go through _expireKey, so the timer maps are not updated.
				if (timeout > 0) {
					jedis.setex(key, timeout, value);
				} else {
					jedis.set(key, value);
				}
			} catch (Exception e) {
				exception = true;
				// Every method, reads and writes alike, wraps failures with the same redisRead
				// error code and the key in the message.
				throw new KDException(e, BosErrorCode.redisRead, "put key:" + key);
			} finally {
				release(jedis, exception);
			}
		}
	}

	@Override
	public String get(String key) {
		try (TraceSpan span = Tracer.create(trace_name, "get");
			 Auditable audit = Audit.audit(audit_names, "get", key)) {

			span.addTag("key", key);

			JedisClient jedis = getJedis();
			boolean exception = false;
			try {
				return jedis.get(key);
			} catch (Exception e) {
				exception = true;
				throw new KDException(e, BosErrorCode.redisRead, "get key:" + key);
			} finally {
				release(jedis, exception);
			}
		}
	}

	@Override
	public List<String> get(String type, String[] keys) {
		try (TraceSpan span = Tracer.create(trace_name, "get");
			 Auditable audit = Audit.audit(audit_names, "get", type, keys)) {
			span.addTag("keys", Arrays.toString(keys));
			span.addTag("type", type);

			JedisClient jedis = getJedis();
			boolean exception = false;
			try {
				// HMGET returns one entry per requested field in the order of keys, with null for
				// each field that is missing.
				return jedis.hmget(type, keys);
			} catch (Exception e) {
				exception = true;
				throw new KDException(e, BosErrorCode.redisRead, "get :" + type.toString() + ","
						+ Arrays.toString(keys), e);
			} finally {
				release(jedis, exception);
			}
		}
	}

	@Override
	public void put(String type, Map<String, String> keyValues) {
		put(type, keyValues, getDefaultTimeout());
	}

	@Override
	public void put(String type, Map<String, String> keyValues, int timeoutPeriod, TimeUnit timeUnit) {
		int timeout = toExpireTime(timeoutPeriod, timeUnit);

		try (TraceSpan span = Tracer.create(trace_name, "put");
			 Auditable audit = Audit.audit(audit_names, "put", type, keyValues)) {

			span.addTag("type", type);
			// Only the first 100 characters of the map's toString reach the span, which keeps
			// large hashes out of the trace.
			span.addTag("keyValue", truncateValue(keyValues.toString()));

			JedisClient jedis = getJedis();
			boolean exception = false;
			try {
				// The hash is written first and _expireKey then sets the timeout on the hash name,
				// so the timeout covers the whole hash rather than the individual fields.
				jedis.hmset(type, keyValues);
				_expireKey(jedis, type, timeout);

			} catch (Exception e) {
				exception = true;
				throw new KDException(e, BosErrorCode.redisRead, "put :" + type + ",keyValues=" + keyValues.toString(),
						e);
			} finally {
				release(jedis, exception);
			}
		}
	}

	@Override
	public void remove(String key) {
		try (TraceSpan span = Tracer.create(trace_name, "remove");
			 Auditable audit = Audit.audit(audit_names, "remove", key)) {

			span.addTag("key", key);

			JedisClient jedis = getJedis();
			boolean exception = false;
			try {
				jedis.del(key);
			} catch (Exception e) {
				exception = true;
				throw new KDException(e, BosErrorCode.redisRead, "remove key:" + key);
			} finally {
				release(jedis, exception);
			}
		}
	}

	@Override
	public void remove(String[] keys) {
		try (TraceSpan span = Tracer.create(trace_name, "remove");
			 Auditable audit = Audit.audit(audit_names, "remove", keys)) {

			span.addTag("keys", Arrays.toString(keys));

			JedisClient jedis = getJedis();
			boolean exception = false;
			try {
				// A client that supports multi-key commands deletes all keys with one DEL.
				// Otherwise keys are deleted one by one, and a failure part way leaves the earlier
				// keys already deleted.
				if (jedis instanceof MultiKeyCommands) {
					((MultiKeyCommands) jedis).del(keys);
				} else {
					for (String key : keys) {
						jedis.del(key);
					}
				}
			} catch (Exception e) {
				exception = true;
				throw new KDException(e, BosErrorCode.redisRead, "remove key:" + Arrays.toString(keys));
			} finally {
				release(jedis, exception);
			}
		}
	}

	@Override
	public void remove(String type, String[] keys) {

		try (TraceSpan span = Tracer.create(trace_name, "remove");
			 Auditable audit = Audit.audit(audit_names, "remove", keys)) {

			span.addTag("type", type);
			span.addTag("keys", Arrays.toString(keys));

			JedisClient jedis = getJedis();
			boolean exception = false;
			try {
				// HDEL removes only the listed fields; Redis drops the hash itself once its last
				// field is gone.
				jedis.hdel(type, keys);

			} catch (Exception e) {
				exception = true;
				throw new KDException(e, BosErrorCode.redisRead, "remove type " + type + ",key:" + Arrays.toString(keys));
			} finally {
				release(jedis, exception);
			}
		}
	}

	@Override
	public boolean contains(String key) {
		try (TraceSpan span = Tracer.create(trace_name, "contains");
			 Auditable audit = Audit.audit(audit_names, "contains", key)) {

			span.addTag("key", key);

			JedisClient jedis = getJedis();
			boolean exception = false;
			try {
				return jedis.exists(key);
			} catch (Exception e) {
				exception = true;
				throw new KDException(e, BosErrorCode.redisRead, "contains key:" + key);
			} finally {
				release(jedis, exception);
			}
		}
	}

	@Override
	public void put(String type, String key, String value) {
		put(type, key, value, getDefaultTimeout());
	}

	@Override
	public void put(String type, String key, String value, int timeoutPeriod, TimeUnit timeUnit) {
		int timeout = toExpireTime(timeoutPeriod, timeUnit);
		try (TraceSpan span = Tracer.create(trace_name, "put");
			 Auditable audit = Audit.audit(audit_names, "put", type, key, value)) {

			span.addTag("key", key);
			span.addTag("value", truncateValue(value));
			span.addTag("type", type);

			JedisClient jedis = getJedis();
			boolean exception = false;
			try {
				// Same pattern as the map variant: a single field is set, then the hash name's
				// timeout goes through _expireKey.
				jedis.hset(type, key, value);
				_expireKey(jedis, type, timeout);

			} catch (Exception e) {
				exception = true;
				throw new KDException(e, BosErrorCode.redisRead, "put key:" + key);
			} finally {
				release(jedis, exception);
			}
		}
	}

	@Override
	public String get(String type, String key) {
		try (TraceSpan span = Tracer.create(trace_name, "get");
			 Auditable audit = Audit.audit(audit_names, "get", type, key)) {

			span.addTag("key", key);
			span.addTag("type", type);

			JedisClient jedis = getJedis();
			boolean exception = false;
			try {
				return jedis.hget(type, key);
			} catch (Exception e) {
				exception = true;
				throw new KDException(e, BosErrorCode.redisRead, "get type:" + type + ",key:" + key);
			} finally {
				release(jedis, exception);
			}
		}
	}

	@Override
	public void remove(String type, String key) {
		try (TraceSpan span = Tracer.create(trace_name, "remove");
			 Auditable audit = Audit.audit(audit_names, "remove", type, key)) {

			span.addTag("key", key);
			span.addTag("type", type);

			JedisClient jedis = getJedis();
			boolean exception = false;
			try {
				jedis.hdel(type, key);

			} catch (Exception e) {
				exception = true;
				throw new KDException(e, BosErrorCode.redisRead, "remove key:" + key);
			} finally {
				release(jedis, exception);
			}
		}
	}

	@Override
	public boolean contains(String type, String key) {
		try (TraceSpan span = Tracer.create(trace_name, "contains");
			 Auditable audit = Audit.audit(audit_names, "contains", type, key)) {

			span.addTag("key", key);
			span.addTag("type", type);

			JedisClient jedis = getJedis();
			boolean exception = false;
			try {
				return jedis.hexists(type, key);
			} catch (Exception e) {
				exception = true;
				throw new KDException(e, BosErrorCode.redisRead, "contains type:" + type + ",key:" + key);
			} finally {
				release(jedis, exception);
			}
		}
	}

	@Override
	public void removeType(String type) {
		try (TraceSpan span = Tracer.create(trace_name, "removeType");
			 Auditable audit = Audit.audit(audit_names, "removeType", type)) {

			span.addTag("type", type);

			JedisClient jedis = getJedis();
			boolean exception = false;
			try {
				// Deletes the whole hash stored under type, with all of its fields.
				jedis.del(type);

			} catch (Exception e) {
				exception = true;
				throw new KDException(e, BosErrorCode.redisRead, "removeType:" + type);
			} finally {
				release(jedis, exception);
			}
		}
	}

	@Override
	public Map<String, String> getAll(String type) {
		try (TraceSpan span = Tracer.create(trace_name, "getAll");
			 Auditable audit = Audit.audit(audit_names, "getAll", type)) {

			span.addTag("type", type);

			JedisClient jedis = getJedis();
			boolean exception = false;
			try {
				return jedis.hgetAll(type);
			} catch (Exception e) {
				exception = true;
				throw new KDException(e, BosErrorCode.redisRead, "getAll type:" + type);
			} finally {
				release(jedis, exception);
			}
		}
	}

	@Override
	public List<String> getKeys(String type) {
		return getKeysWithPrefix(type, null);
	}

	@Override
	public List<String> getKeysWithPrefix(String type, String prefix) {
		try (TraceSpan span = Tracer.create(trace_name, "getKeysWithPrefix");
			 Auditable audit = Audit.audit(audit_names, "getKyesWithPrefix", type, prefix);) {

			span.addTag("type", type);
			if (prefix != null) {
				span.addTag("prefix", prefix);
			}

			JedisClient jedis = getJedis();
			boolean exception = false;
			try {
				// Field names are fetched in full and filtered on the client with startsWith. For
				// fields {a1, a2, b1} and prefix "a", the result holds a1 and a2 in the iteration
				// order of the returned set, and a null prefix returns every field.
				Set<String> keys = jedis.hkeys(type);
				if (keys == null) {
					return Collections.emptyList();
				} else {
					List<String> resultKeys = new ArrayList<String>();
					if (prefix == null) {
						resultKeys.addAll(keys);
					} else {
						for (String key : keys) {
							if (key.startsWith(prefix)) {
								resultKeys.add(key);
							}
						}
					}
					return resultKeys;
				}
			} catch (Exception e) {
				exception = true;
				throw new KDException(e, BosErrorCode.redisRead, "get keys:" + type);
			} finally {
				release(jedis, exception);
			}
		}
	}

	@Override
	public List<String> getKeysWithPrefix(String prefix) {
		try (TraceSpan span = Tracer.create(trace_name, "getKeysWithPrefix");
			 Auditable audit = Audit.audit(audit_names, "getKeysWithPrefix", prefix);) {
			JedisClient jedis = getJedis();
			boolean exception = false;
			try {
				// KEYS walks the entire keyspace of the server, and glob characters inside prefix
				// are interpreted by Redis as pattern syntax. The matches are copied into a new
				// list.
				Set<String> keys = jedis.keys(prefix + "*");
				if (keys == null || keys.isEmpty()) {
					return Collections.emptyList();
				} else {
					return Lists.newArrayList(keys);
				}
			} catch (Exception e) {
				exception = true;
				throw new KDException(e, BosErrorCode.redisRead, "get getKeysWithPrefix:" + prefix);
			} finally {
				release(jedis, exception);
			}
		}
	}

	@Override
	public void expireAfter(String key, int timeoutPeriod, TimeUnit timeUnit) {
		// Unlike the other operations, this one creates no span or audit record, closes the client
		// directly instead of calling release, and does not wrap errors in KDException.
		int timeout = toExpireTime(timeoutPeriod, timeUnit);

		try (JedisClient jedis = getJedis()) {
			// Routed through _expireKey, so a key the timer already knows gets no new EXPIRE here;
			// only its recorded timeout changes.
			_expireKey(jedis, key, timeout);
		}
	}

	@Override
	public void expireAfterImmediateEffect(String keyOrType, int timeoutPeriod, TimeUnit timeUnit) {
		int timeout = toExpireTime(timeoutPeriod, timeUnit);
		try (JedisClient jedis = getJedis()) {
			// Sends EXPIRE directly and bypasses the timer maps, so the new timeout applies on the
			// server at once.
			jedis.expire(keyOrType, timeout);
		}
	}

	/**
	 * When the key is already recorded, no EXPIRE is sent and only the first touch time is stored,
	 * since putIfAbsent keeps an existing timestamp. Otherwise EXPIRE is sent now. The recorded
	 * timeout is then overwritten in both cases. Example: a first put on hash h with 60 sends
	 * EXPIRE h 60 and records 60; a second put with 120 sends nothing and records 120.
	 */
	private void _expireKey(JedisClient jedis, String key, int timeout) {
		if (this.timerExpire.cacheKeyExpried.containsKey(key)) {
			this.timerExpire.touchTimestampMap.putIfAbsent(key, System.currentTimeMillis());
		} else {
			jedis.expire(key, timeout);
		}

		// for any key expire set any way.
		this.timerExpire.cacheKeyExpried.put(key, timeout);
	}

	@Override
	public int addList(String key, String[] elements) {
		// Uses the configured default timeout, so this list also gets a timeout through
		// _expireKey.
		return addList(key, elements, getDefaultTimeout());
	}

	@Override
	public int addList(String key, String[] elements, int timeoutPeriod, TimeUnit timeUnit) {
		int timeout = toExpireTime(timeoutPeriod, timeUnit);
		try (TraceSpan span = Tracer.create(trace_name, "addList");
			 Auditable audit = Audit.audit(audit_names, "addList", key, elements);) {

			span.addTag("key", key);
			span.addTag("values", truncateValue(Arrays.toString(elements)));

			JedisClient jedis = getJedis();
			boolean exception = false;
			try {
				// RPUSH appends to the tail and returns the list's new total length, not the
				// number of elements added. Appending 2 elements to a list of 3 returns 5.
				Long total = jedis.rpush(key, elements);
				_expireKey(jedis, key, timeout);
				return total.intValue();
			} catch (Exception e) {
				exception = true;
				throw new KDException(e, BosErrorCode.redisRead, "addList:" + key + ":" + Arrays.toString(elements));
			} finally {
				release(jedis, exception);
			}
		}
	}

	@Override
	public int insertList(String key, int index, String[] elements) {
		try (TraceSpan span = Tracer.create(trace_name, "insertList");
			 Auditable audit = Audit.audit(audit_names, "insertList", key, index, elements);) {

			span.addTag("key", key);
			span.addTag("values", truncateValue(Arrays.toString(elements)));
			span.addTag("index", index + "");

			JedisClient jedis = getJedis();
			boolean exception = false;
			try {
				// Reads the element currently at index to use as the pivot value; a missing
				// position raises IndexOutOfBoundsException, which the catch below wraps in a
				// KDException.
				String rank = jedis.lindex(key, index);
				if (rank == null)
					throw new IndexOutOfBoundsException("index:" + index);
				for (int i = 0; i < elements.length; i++) {

					// LINSERT locates the pivot by value, at its first occurrence from the head.
					// Inserting each element before the same pivot keeps the input order:
					// inserting x and y before p yields x, y, p.
					jedis.linsert(key, BinaryClient.LIST_POSITION.BEFORE, rank, elements[i]);
				}
				// Returns the number of elements requested rather than a count reported by Redis,
				// and sets no timeout on the list.
				return elements.length;
			} catch (Exception e) {
				exception = true;
				throw new KDException(e, BosErrorCode.redisRead, "insertList:" + key + ":" + Arrays.toString(elements));
			} finally {
				release(jedis, exception);
			}
		}
	}

	@Override
	public String[] getList(String key) {
		// With index 0, the computed end is Integer.MAX_VALUE - 1, which stays within int range
		// and reaches past any real list end.
		return getList(key, 0, Integer.MAX_VALUE);
	}

	@Override
	public String[] getList(String key, int index, int length) {
		try (TraceSpan span = Tracer.create(trace_name, "getList");
			 Auditable audit = Audit.audit(audit_names, "getList", key, index, length)) {

			span.addTag("key", key);
			span.addTag("index", index + "");
			span.addTag("length", length + "");

			JedisClient jedis = getJedis();
			boolean exception = false;
			try {
				// LRANGE bounds are inclusive, hence the minus one: index 2 with length 3 reads
				// positions 2 to 4. Negative positions count from the tail in Redis.
				List<String> tmp = jedis.lrange(key, index, index + length - 1);
				if (tmp == null)
					return null;
				return tmp.toArray(new String[tmp.size()]);
			} catch (Exception e) {
				exception = true;
				throw new KDException(e, BosErrorCode.redisRead, "getList:" + key);
			} finally {
				release(jedis, exception);
			}
		}
	}

	@Override
	public void setListObject(String key, int index, String object) {
		try (TraceSpan span = Tracer.create(trace_name, "setListObject");
			 Auditable audit = Audit.audit(audit_names, "setListObject", key, index, object)) {
			span.addTag("key", key);
			span.addTag("value", truncateValue(object));
			span.addTag("index", index + "");

			JedisClient jedis = getJedis();
			boolean exception = false;
			try {
				// LSET fails on an out-of-range index or a missing key, and that error is wrapped
				// in a KDException below.
				jedis.lset(key, index, object);

			} catch (Exception e) {
				exception = true;
				throw new KDException(e, BosErrorCode.redisRead, "setListObject:" + key + ":" + object);
			} finally {
				release(jedis, exception);
			}
		}
	}

	@Override
	public String getListObject(String key, int index) {
		try (TraceSpan span = Tracer.create(trace_name, "getListObject");
			 Auditable audit = Audit.audit(audit_names, "getListObject", key, index)) {

			span.addTag("key", key);
			span.addTag("index", index + "");

			JedisClient jedis = getJedis();
			boolean exception = false;
			try {
				return jedis.lindex(key, index);

			} catch (Exception e) {
				exception = true;
				throw new KDException(e, BosErrorCode.redisRead, "getListObject:" + key);
			} finally {
				release(jedis, exception);
			}
		}
	}

	@Override
	public void removeListObject(String key, int index) {

		// Removing one element is the ranged removal with length 1.
		removeListObjects(key, index, 1);
	}

	@Override
	public void removeListObjects(String key, int index, int length) {
		try (TraceSpan span = Tracer.create(trace_name, "removeListObjects");
			 Auditable audit = Audit.audit(audit_names, "removeListObjects", key, index, length)) {

			span.addTag("key", key);
			span.addTag("index", index + "");
			span.addTag("length", length + "");

			JedisClient jedis = getJedis();
			// placeholder written over the removed slots, then removed via lrem
			String mark = "${del}";
			boolean exception = false;
			try {
				// A missing key is skipped without error. Redis has no remove-by-position command,
				// so each slot is first overwritten with the marker while positions are still
				// stable, then LREM with count length removes that many markers from the head.
				// Example: [a,b,c,d] with index 1 and length 2 becomes [a,${del},${del},d] and
				// then [a,d].
				if (jedis.exists(key)) {
					for (int i = 0; i < length; i++) {
						jedis.lset(key, i + index, mark);
					}
					jedis.lrem(key, length, mark);
				}
			} catch (Exception e) {
				exception = true;
				throw new KDException(e, BosErrorCode.redisRead, "removeListObjects:" + key + ":");
			} finally {
				release(jedis, exception);
			}
		}
	}

	@Override
	public int getListLength(String key) {
		try (TraceSpan span = Tracer.create(trace_name, "getListLength");
			 Auditable audit = Audit.audit(audit_names, "getListLength", key)) {

			span.addTag("key", key);

			JedisClient jedis = getJedis();
			boolean exception = false;
			try {
				// LLEN returns 0 for a missing key.
				Long l = jedis.llen(key);
				return l.intValue();
			} catch (Exception e) {
				exception = true;
				throw new KDException(e, BosErrorCode.redisRead, "getListLength:" + key);
			} finally {
				release(jedis, exception);
			}
		}
	}

	@Override
	public long inc(String key, int timeoutPeriod, TimeUnit timeUnit) {
		int timeout = toExpireTime(timeoutPeriod, timeUnit);
		try (TraceSpan span = Tracer.create(trace_name, "inc");
			 Auditable audit = Audit.audit(audit_names, "inc", key)) {

			span.addTag("key", key);

			JedisClient jedis = getJedis();
			boolean exception = false;
			try {
				// INCR treats a missing key as 0, so the first call returns 1; the timeout is then
				// applied through _expireKey.
				long l = jedis.incr(key);
				_expireKey(jedis, key, timeout);

				return l;
			} catch (Exception e) {
				exception = true;
				throw new KDException(e, BosErrorCode.redisRead, "inc:" + key);
			} finally {
				release(jedis, exception);
			}
		}
	}

	@Override
	public long decr(String key, int timeoutPeriod, TimeUnit timeUnit) {
		int timeout = toExpireTime(timeoutPeriod, timeUnit);
		try (TraceSpan span = Tracer.create(trace_name, "decr");
			 Auditable audit = Audit.audit(audit_names, "decr", key)) {

			span.addTag("key", key);

			JedisClient jedis = getJedis();
			boolean exception = false;
			try {
				// DECR treats a missing key as 0, so the first call returns -1.
				long l = jedis.decr(key);
				_expireKey(jedis, key, timeout);

				return l;
			} catch (Exception e) {
				exception = true;
				throw new KDException(e, BosErrorCode.redisRead, "decr:" + key);
			} finally {
				release(jedis, exception);
			}
		}
	}

	@Override
	public int addToSet(String key, String[] values) {

		try (TraceSpan span = Tracer.create(trace_name, "addToSet");
			 Auditable audit = Audit.audit(audit_names, "addToSet", key, values)) {

			span.addTag("key", key);
			span.addTag("values", truncateValue(Arrays.toString(values)));

			JedisClient jedis = getJedis();
			boolean exception = false;
			try {
				// SADD counts only values that were not already members, so duplicates add nothing
				// to the result. This overload leaves the key's timeout untouched.
				Long l = jedis.sadd(key, values);
				return l.intValue();
			} catch (Exception e) {
				exception = true;
				throw new KDException(e, BosErrorCode.redisRead, "addToSet:" + key + ":" + Arrays.toString(values));
			} finally {
				release(jedis, exception);
			}
		}
	}

	private int toExpireTime(int timeout, TimeUnit timeUnit) {
		// Converts to whole seconds, dropping any fraction: 1500 MILLISECONDS gives 1, 999
		// MILLISECONDS gives 0 (no expiry for a plain put), and 90 MINUTES gives 5400. Negative
		// results fall back to the default timeout.
		int expireTime = (int) timeUnit.toSeconds(timeout);
		if (expireTime < 0) {
			return getDefaultTimeout();
		}
		return expireTime;
	}

	@Override
	public int addToSet(String key, String[] values, int timeoutPeriod, TimeUnit timeUnit) {
		int timeout = toExpireTime(timeoutPeriod, timeUnit);

		try (TraceSpan span = Tracer.create(trace_name, "addToSet");
			 Auditable audit = Audit.audit(audit_names, "addToSet", key, values)) {

			span.addTag("key", key);
			span.addTag("values", truncateValue(Arrays.toString(values)));

			JedisClient jedis = getJedis();
			boolean exception = false;
			try {
				// Same as the overload without a timeout, but the set's timeout then goes through
				// _expireKey.
				Long l = jedis.sadd(key, values);
				_expireKey(jedis, key, timeout);

				return l.intValue();
			} catch (Exception e) {
				exception = true;
				throw new KDException(e, BosErrorCode.redisRead, "addToSet:" + key + ":" + Arrays.toString(values));
			} finally {
				release(jedis, exception);
			}
		}
	}

	@Override
	public void removeSetValues(String key, String[] values) {
		try (TraceSpan span = Tracer.create(trace_name, "removeSetValues");
			 Auditable audit = Audit.audit(audit_names, "removeSetValues", key, values)) {

			span.addTag("key", key);
			span.addTag("values", truncateValue(Arrays.toString(values)));

			JedisClient jedis = getJedis();
			boolean exception = false;
			try {
				// SREM ignores values that are not members.
				jedis.srem(key, values);

			} catch (Exception e) {
				exception = true;
				throw new KDException(e, BosErrorCode.redisRead, "removeSetValues:" + key + ":" + Arrays.toString(values));
			} finally {
				release(jedis, exception);
			}
		}
	}

	@Override
	public int getSetLength(String key) {
		try (TraceSpan span = Tracer.create(trace_name, "getSetLength");
			 Auditable audit = Audit.audit(audit_names, "getSetLength", key)) {

			span.addTag("key", key);

			JedisClient jedis = getJedis();
			boolean exception = false;
			try {
				// SCARD returns 0 for a missing key.
				Long l = jedis.scard(key);
				return l.intValue();
			} catch (Exception e) {
				exception = true;
				throw new KDException(e, BosErrorCode.redisRead, "getSetLength:" + key);
			} finally {
				release(jedis, exception);
			}
		}
	}

	@Override
	public String[] getSetValues(String key) {
		try (TraceSpan span = Tracer.create(trace_name, "getSetValues");
			 Auditable audit = Audit.audit(audit_names, "getSetValues", key)) {
			span.addTag("key", key);

			JedisClient jedis = getJedis();
			boolean exception = false;
			try {
				// SMEMBERS returns an empty set for a missing key, which gives an empty array.
				Set<String> set = jedis.smembers(key);
				return set.toArray(new String[set.size()]);
			} catch (Exception e) {
				exception = true;
				throw new KDException(e, BosErrorCode.redisRead, "getSetValues:" + key);
			} finally {
				release(jedis, exception);
			}
		}
	}

	/**
	 * Keeps the first 100 characters and appends six dots, so a tag is at most 106 characters;
	 * null passes through unchanged.
	 */
	private static String truncateValue(String value) {
		if (value != null) {
			if (value.length() > 100) {
				value = value.substring(0, 100) + "......";
			}
		}
		return value;
	}

	@Override
	protected JedisClient createJedisClient() {
		// The URL is resolved again for each client, and that call to getRedisUrl is also what
		// sets timerExpire on this instance.
		return RedisFactory.getJedisClient(getRedisUrl());
	}


}
