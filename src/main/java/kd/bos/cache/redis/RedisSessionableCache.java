/*
 * Stores each session's fields in its own Redis hash keyed by the prefix plus the session id, and
 * separately keeps a registry of live session ids split across several Redis hashes that map
 * session id to account id. The per-session methods (put, get, remove, contains, getAll,
 * expireAfter, getKeys) touch only the session's data hash, while addSessionId, removeSessionId,
 * getSessionCount, getSessionIds and getPartSessionIdsWithAccountId touch only the registry, so
 * callers must update both sides themselves. Each traced operation opens a Tracer span and an
 * Audit record, takes a client from getJedis, and closes it in a finally block. Redis failures in
 * those operations are rethrown as KDException with the redisRead code.
 */
package kd.bos.cache.redis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.cache.CacheConfigKeys;
import kd.bos.cache.DistributeSessionableCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * redis实现的session缓存
 *
 */
public class RedisSessionableCache extends AbstractRedisSessionCache implements DistributeSessionableCache {

    /**
     * Audit category names passed to every Audit.audit call in this class.
     */
    private final static String audit_names = "redis,redis_sessionable";

    /**
     * Span name used for every Tracer.create call; the second argument carries the operation name.
     */
    private final static String trace_name = "RedisSessionableCache";

    /**
     * Prefix of every session data hash key; changing it makes existing session hashes unreachable
     * through getKey.
     */
    private static String sessionKeyPrefix = "Session-";

    /**
     * 映射session的状态表key（用于getSessionCount()和等操作）
     * 不要随便改，否则getSessionCount()与getSessionIds()会无法获取到内容
     */
    private final static String SESSION_MANAGER_MAP_KEY = "allsessionidswithtenant" + Instance.getClusterName();

    /**
     * Maps a session id to one of the registry hash keys built below, so the registry is spread
     * over several smaller hashes.
     */
    private static final ConsistentHashingBucket hashBucket;

    static {
        // Bucket count comes from a system property, default 16; a non-numeric value throws
        // NumberFormatException during class initialization.
        int sessionSplits = Integer.valueOf(System.getProperty("redis.sessionable.sessionids.split", "16"));
        List<String> ls = new ArrayList<>();
        for(int i = 0; i < sessionSplits; i++) {
            // With 16 splits and a cluster named c1, the keys are allsessionidswithtenantc10
            // through allsessionidswithtenantc115.
            ls.add(SESSION_MANAGER_MAP_KEY + i);
        }
        hashBucket = new ConsistentHashingBucket(ls);
    }

    /**
     * Picks the registry hash for a session id; addSessionId and removeSessionId both route
     * through it, so an id is added to and deleted from the same key.
     */
    private String getSessionMapKey(final String sessionid) {
        return hashBucket.getBucket(sessionid);
    }

    /**
     * The isBroken flag is accepted but ignored: the client is closed the same way whether or not
     * the call failed, and a null client is skipped.
     */
    protected void release(JedisClient jedis, boolean isBroken) {
        if (jedis != null) {
            jedis.close();
        }
    }

    @Override
    protected JedisClient createJedisClient() {
        return RedisFactory.getJedisClient(getRedisUrl());
    }

    /**
     * Reads the Redis URL from the system property whose name CacheConfigKeys supplies for
     * sessionable caches.
     */
    private String getRedisUrl() {
        String configKey = CacheConfigKeys.getSessionableConfigKey();
        return System.getProperty(configKey);
    }

    /**
     * 返回当前缓存的Session的总数量
     *
     * @return Session的总数量
     */
    public int getSessionCount() {
        // Sums HLEN over every registry bucket, so the count reflects registered ids, not the
        // number of session data hashes present.
        int hlen = 0;
        try (JedisClient jedis = getJedis()){
            for (String sessionManagerKey: hashBucket.getBuckets()) {
                hlen += jedis.hlen(sessionManagerKey);
            }
        }
        return hlen;
    }

    /**
     * 返回当前缓存的所有Session的ID
     *
     * @return Session的ID集合
     */
    public Set<String> getSessionIds() {
        // A set merges the keys of all buckets; it reflects the registry only, so ids whose data
        // hash has expired still appear until removeSessionId runs.
        Set<String> set = new HashSet<>();
        try (JedisClient jedis = getJedis()){
            for (String sessionManagerKey: hashBucket.getBuckets()) {
                set.addAll(jedis.hkeys(sessionManagerKey));
            }
        }
        return set;
    }

    /**
     * Shared by all instances in the JVM, so round-robin position advances across every caller of
     * getPartSessionIdsWithAccountId.
     */
    private static AtomicInteger bucketGetPos = new AtomicInteger(0);

    /**
     * 轮询取下一个分桶的位置
     */
    private int getNextBucketPos() {
        int max = hashBucket.getBuckets().size();
        // Increments and wraps atomically: with 16 buckets, starting at 0, calls return 1, 2, …,
        // 15, then 0, so bucket 0 is read last in the first cycle.
        return bucketGetPos.updateAndGet(p -> p + 1 >= max ? 0 : p + 1);
    }

    /**
     * Returns the session-id-to-account-id entries of a single registry bucket per call; 16
     * successive calls with 16 buckets visit each bucket once.
     */
    public Map<String, String> getPartSessionIdsWithAccountId() {
        Map<String, String> m = new HashMap<>();
        try (JedisClient jedis = getJedis()){
            Map<String, String> part = jedis.hgetAll(hashBucket.getBuckets().get(getNextBucketPos()));
            // Guarded against a null result from hgetAll so the returned map is always non-null.
            if(part != null) {
                m.putAll(part);
            }
        }
        return m;
    }

    private String getKey(String sessionId) {
        return sessionKeyPrefix + sessionId;
    }

    /**
     * 替换sessionid中指定的key值
     *
     * @param sessionId 会话ID
     * @param key       指定key的key值
     * @param value     指定key的值
     */
    @Override
    public void put(String sessionId, String key, String value) {
        // Span tags record the session id, the field name and the value.
        try (TraceSpan span = Tracer.create(trace_name, "put"); Auditable audit = Audit.audit(audit_names, "put", sessionId, key, value)) {

            span.addTag("sessionId", sessionId);
            span.addTag("key", key);
            span.addTag("value", value);
            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                // HSET overwrites the field if it already exists and creates the session hash if
                // it does not.
                jedis.hset(getKey(sessionId), key, value);
            } catch (Exception ex) {
                isBroken = true;
                throw new KDException(ex, BosErrorCode.redisRead, "put key:" + key);
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * 批量替换sessionid中指定的key值
     *
     * @param sessionId 会话ID
     * @param keyValues 需要替换的键值对
     */
    @Override
    public void put(String sessionId, Map<String, String> keyValues) {
        try (TraceSpan span = Tracer.create(trace_name, "put"); Auditable audit = Audit.audit(audit_names, "put", sessionId, keyValues)) {

            span.addTag("sessionId", sessionId);
            // The whole map is written into the span via toString, so a null keyValues fails here
            // before any Redis call.
            span.addTag("keyValues", keyValues.toString());
            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                // HMSET writes all fields in one command; existing fields not in the map are kept.
                jedis.hmset(getKey(sessionId), keyValues);
            } catch (Exception ex) {
                isBroken = true;
                throw new KDException(ex, BosErrorCode.redisRead, "put key:" + sessionId);
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * 获取sessionid中指定key的值
     *
     * @param sessionId 会话ID
     * @param key       指定key的key值
     */
    @Override
    public String get(String sessionId, String key) {
        try (TraceSpan span = Tracer.create(trace_name, "get"); Auditable audit = Audit.audit(audit_names, "get", sessionId, key)) {

            span.addTag("sessionId", sessionId);
            span.addTag("key", key);
            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                // Returns null when the session hash or the field does not exist.
                return jedis.hget(getKey(sessionId), key);
            } catch (Exception ex) {
                isBroken = true;
                throw new KDException(ex, BosErrorCode.redisRead, "get key:" + key);
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * 去掉session中指定key
     *
     * @param sessionId 会话ID
     * @param key       指定key的key值
     */
    @Override
    public void remove(String sessionId, String key) {
        try (TraceSpan span = Tracer.create(trace_name, "remove"); Auditable audit = Audit.audit(audit_names, "remove", sessionId, key)) {

            span.addTag("sessionId", sessionId);
            span.addTag("key", key);
            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                // HDEL on a missing field or missing hash is a no-op in Redis.
                jedis.hdel(getKey(sessionId), key);
            } catch (Exception ex) {
                isBroken = true;
                throw new KDException(ex, BosErrorCode.redisRead, "remove key:" + key);
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * 判断session中是否包含某个key
     *
     * @param sessionId 会话ID
     * @param key       指定key的key值
     */
    @Override
    public boolean contains(String sessionId, String key) {
        try (TraceSpan span = Tracer.create(trace_name, "contains"); Auditable audit = Audit.audit(audit_names, "contains", sessionId, key)) {

            span.addTag("sessionId", sessionId);
            span.addTag("key", key);
            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                // Checks a single field; a session with no hash at all also yields false.
                return jedis.hexists(getKey(sessionId), key);
            } catch (Exception ex) {
                isBroken = true;
                throw new KDException(ex, BosErrorCode.redisRead, "contains key:" + key);
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * 移除一个session
     *
     * @param sessionId 会话ID
     */
    @Override
    public void remove(String sessionId) {
        try (TraceSpan span = Tracer.create(trace_name, "remove"); Auditable audit = Audit.audit(audit_names, "remove", sessionId)) {

            span.addTag("sessionId", sessionId);
            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                // Deletes the whole data hash, including any expiry; the registry entry added by
                // addSessionId is left in place.
                jedis.del(getKey(sessionId));
            } catch (Exception ex) {
                isBroken = true;
                throw new KDException(ex, BosErrorCode.redisRead, "remove key:" + sessionId);
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * 列出指定sessionid中的所有字段值
     *
     * @param sessionId 会话ID
     */
    @Override
    public Map<String, String> getAll(String sessionId) {
        try (TraceSpan span = Tracer.create(trace_name, "getAll"); Auditable audit = Audit.audit(audit_names, "getAll", sessionId)) {

            span.addTag("sessionId", sessionId);
            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                // An absent session yields an empty map from Redis rather than an error.
                return jedis.hgetAll(getKey(sessionId));
            } catch (Exception ex) {
                isBroken = true;
                throw new KDException(ex, BosErrorCode.redisRead, "getAll sessionId:" + sessionId);
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * 获取sessionId中多个字段的值
     *
     * @param sessionId 会话ID
     */
    @Override
    public List<String> get(String sessionId, String[] keys) {
        try (TraceSpan span = Tracer.create(trace_name, "get"); Auditable audit = Audit.audit(audit_names, "get", sessionId, keys)) {

            span.addTag("sessionId", sessionId);
            span.addTag("keys", Arrays.toString(keys));
            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                // Result order matches keys, with a null entry for each field not present.
                return jedis.hmget(getKey(sessionId), keys);
            } catch (Exception ex) {
                isBroken = true;
                throw new KDException(ex, BosErrorCode.redisRead, "getAll sessionId:" + sessionId, ex);
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * 设置sessionId在一定时间后过期
     *
     * @param sessionId 会话ID
     */
    @Override
    public void expireAfter(String sessionId, int second) {
        try (TraceSpan span = Tracer.create(trace_name, "expireAfter"); Auditable audit = Audit.audit(audit_names, "expireAfter", sessionId, second)) {

            span.addTag("sessionId", sessionId);
            span.addTag("second", String.valueOf(second));
            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                // TTL applies to the data hash only, not to the registry entry; Redis deletes the
                // key at once when the TTL is zero or negative.
                jedis.expire(getKey(sessionId), second);
            } catch (Exception ex) {
                isBroken = true;
                throw new KDException(ex, BosErrorCode.redisRead, "expireAfter sessionId:" + sessionId);
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    /**
     * 根据keys批量删除sessionId中的数据
     *
     * @param sessionId 会话ID
     */
    @Override
    public void remove(String sessionId, String[] keys) {
        try (TraceSpan span = Tracer.create(trace_name, "remove"); Auditable audit = Audit.audit(audit_names, "remove", sessionId, keys)) {

            span.addTag("sessionId", sessionId);
            span.addTag("keys", Arrays.toString(keys));
            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                // Removes several fields in one HDEL; fields that are absent are ignored.
                jedis.hdel(getKey(sessionId), keys);
            } catch (Exception ex) {
                isBroken = true;
                throw new KDException(ex, BosErrorCode.redisRead, "remove keys:" + Arrays.toString(keys));
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    @Override
    public List<String> getKeys(String sessionId) {
        // A null prefix makes getKeysWithPrefix return every field name unfiltered.
        return getKeysWithPrefix(sessionId, null);
    }

    @Override
    public List<String> getKeysWithPrefix(String sessionId, String prefix) {
        try (TraceSpan span = Tracer.create(trace_name, "getKeys"); Auditable audit = Audit.audit(audit_names, "getKeysWithPrefix", sessionId, prefix)) {
            span.addTag("sessionId", sessionId);
            if (prefix != null) {
                span.addTag("prefix", prefix);
            }
            JedisClient jedis = getJedis();
            boolean isBroken = false;
            try {
                List<String> result = null;
                Set<String> set = jedis.hkeys(getKey(sessionId));
                // Returns the shared immutable empty list for a missing or empty hash, while other
                // paths return a new mutable ArrayList.
                if (set == null || set.size() == 0) {
                    return Collections.emptyList();
                }
                if (prefix == null) {
                    result = new ArrayList<>(set);
                } else {
                    // Field order follows the set returned by hkeys, which Redis does not order;
                    // an empty prefix matches every key.
                    result = new ArrayList<>(5);
                    for (String key : set) {
                        if (key.startsWith(prefix)) {
                            result.add(key);
                        }
                    }
                }
                return result;
            } catch (Exception ex) {
                isBroken = true;
                throw new KDException(ex, BosErrorCode.redisRead, "get keys:" + sessionId);
            } finally {
                release(jedis, isBroken);
            }

        }
    }

    /**
     * 记录sessionid状态
     */
    public void addSessionId(final String sessionId, final String accountid) {

        // Unlike the data operations, Redis errors here and in removeSessionId and existsSession
        // propagate as thrown rather than being wrapped in KDException.
        try (TraceSpan span = Tracer.create(trace_name, "addSessionId"); Auditable audit = Audit.audit(audit_names, "addSessionId", sessionId, accountid)) {

            try (JedisClient jedis = getJedis()) {
                // HSET replaces the account id if the session id is already registered in its
                // bucket.
                jedis.hset(getSessionMapKey(sessionId), sessionId, accountid);
            }
        }
    }

    /**
     * 删除sessionid状态
     */
    public void removeSessionId(final String... sessionId) {

        try (TraceSpan span = Tracer.create(trace_name, "removeSessionId"); Auditable audit = Audit.audit(audit_names, "removeSessionId", sessionId)) {

            try (JedisClient jedis = getJedis()) {
                // Each id is routed to its own bucket; an empty argument list still opens and
                // closes a client but sends no commands.
                for (String s : sessionId) {
                    jedis.hdel(getSessionMapKey(s), s);
                }
            }
        }
    }

    /**
     * 检测session是否在redis中存在
     */
    public boolean existsSession(final String sessionId) {

        try (TraceSpan span = Tracer.create(trace_name, "existsSession"); Auditable audit = Audit.audit(audit_names, "existsSession", sessionId)) {

            try (JedisClient jedis = getJedis()) {
                // Tests the session data hash, not the registry, so a session registered through
                // addSessionId but with no fields, or whose hash expired, reports false.
                return jedis.exists((getKey(sessionId)));
            }
        }
    }
}
