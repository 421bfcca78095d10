/*
 * Stores data in Redis with one hash per id. RedisWriter buffers field/value pairs in memory and
 * writes them with hmset once their value bytes pass a threshold or when flush is called,
 * resetting the hash's expiry each time. RedisReader reads single fields with hget or several with
 * hmget. Each operation gets a client from getJedis, runs inside a tracing span, wraps any failure
 * in KDException, and releases the client in a finally block.
 */
package kd.bos.algo.storage.redis;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import kd.bos.algo.storage.KVStorage;
import kd.bos.cache.CacheConfigKeys;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;

import redis.clients.util.SafeEncoder;

public class RedisStorage implements KVStorage {

    /**
     * 51200 bytes of buffered values, used when algo.storage.redis.writeFlushThreshold is not
     * configured.
     */
    private static final int DEFALUT_WRITE_FLUSH_THRESHOLD = 1024 * 50;
    public static final String urlConfigKey = "algo.storage.redis.url";

    /**
     * Replaced in the constructor, so writers always see the configured or default value.
     */
    private int writeFlushThreshold = -1;



    public RedisStorage() {
        writeFlushThreshold = ConfigurationUtil.getInteger("algo.storage.redis.writeFlushThreshold", DEFALUT_WRITE_FLUSH_THRESHOLD);
    }

    /**
     * Closes any non-null client, whatever isBroken says.
     */
    protected void release(JedisClient jedis, boolean isBroken) {
        if (jedis != null) {
            jedis.close();
        }
    }

    private JedisClient getJedis() {
        // 如果配置了algo.storage.redis.url，优先使用这个配置
        String url = System.getProperty(urlConfigKey);
        if (url == null) {
            // 否则使用algo的sessionless配置
            String configKey = CacheConfigKeys.getSessionlessConfigKey("algo");
            url = System.getProperty(configKey);
        }
        if (url == null) {
            // 否则使用默认的sessionless配置
            String configKey = CacheConfigKeys.getSessionlessConfigKey(null);
            url = System.getProperty(configKey);
        }
        // If none of the three properties is set, null is passed to RedisFactory.
        return RedisFactory.getJedisClient(url);
    }

    @Override
    public KVWriter create(String id, long timeout) throws IOException {
        // Integer division turns milliseconds into whole seconds for Redis expire, for example
        // 1500 ms gives 1 and 999 ms gives 0.
        int expire = (int)(timeout  / 1000);
        return new RedisWriter(id, expire);
    }

    @Override
    public boolean delete(String id) throws IOException {
        try(TraceSpan span = Tracer.create("AlgoRedisStorage", "delete")){
            span.addTag("id", id);
            JedisClient jedis = null;
            boolean isBroken = false;
            jedis = getJedis();
            try {
                // Deletes the whole hash for this id, and returns true whether or not the key
                // existed.
                jedis.del(encode(id));
                return true;
            } catch (Exception e) {
                isBroken = true;
                throw new KDException(e, BosErrorCode.redisRead, "put key:" + id);
            } finally {
                release(jedis, isBroken);
			}
        }
    }

    @Override
    public boolean exists(String id) throws IOException {
        try(TraceSpan span = Tracer.create("AlgoRedisStorage", "exists")){
            span.addTag("id", id);
            JedisClient jedis = null;
            boolean isBroken = false;
            jedis = getJedis();
            try {
                return jedis.exists(encode(id));
            } catch (Exception e) {
                isBroken = true;
                throw new KDException(e, BosErrorCode.redisRead, "put key:" + id);
            } finally {
                release(jedis, isBroken);
            }
        }
    }

    @Override
    public KVReader open(String id) throws IOException {
        return new RedisReader(id);
    }


    /**
     * Reads fields of the hash named by id. It opens no connection until get is called.
     */
    private class RedisReader implements KVReader {

        private String id;

        public RedisReader(String id){
            this.id = id;
        }

        @Override
        public byte[] get(String key) throws IOException {
            try(TraceSpan span = Tracer.create("AlgoRedisStorage", "get")){
                span.addTag("key", key);
                JedisClient jedis = null;
                boolean isBroken = false;
                jedis = getJedis();
                try {
                    // Redis answers nil for a missing field, which arrives here as null.
                    return jedis.hget(encode(id), encode(key));
                } catch (Exception e) {
                    isBroken = true;
                    throw new KDException(e, BosErrorCode.redisRead, "get key:" + key);
                } finally {
                    release(jedis, isBroken);
                }
            }
        }

        @Override
        public List<byte[]> get(String[] keys) throws IOException {
            try(TraceSpan span = Tracer.create("AlgoRedisStorage", "delete")){
                span.addTag("keys", Arrays.toString(keys));
                JedisClient jedis = null;
                boolean isBroken = false;
                jedis = getJedis();
                try {
                    // Values come back in the same order as keys, with null for each missing
                    // field.
                    return jedis.hmget(encode(id), SafeEncoder.encodeMany(keys));
                } catch (Exception e) {
                    isBroken = true;
                    throw new KDException(e, BosErrorCode.redisRead, "get key:" + Arrays.toString(keys));
				} finally {
					release(jedis, isBroken);
				}
            }
        }
    }


    /**
     * Entries below the threshold stay in memory until flush is called, so the caller must flush
     * after the last put for them to reach Redis.
     */
    private class RedisWriter implements KVWriter {

        private String id;

        /**
         * byte[] keys compare by identity, so put removes any earlier entry with equal key bytes
         * before adding the new one.
         */
        private HashMap<byte[], byte[]> map = new HashMap<>();

        /**
         * Sum of value lengths buffered since the last flush. Key bytes are not counted.
         */
        private int size;

        /**
         * Expiry in seconds, applied to the whole hash after every flush, so it counts from the
         * latest flush.
         */
        private int timeout;

        public RedisWriter(String id, int timeout){
            this.id = id;
            this.timeout = timeout;
        }


        @Override
        public void flush() throws IOException {
            // With nothing buffered, no connection is made and the expiry is not refreshed.
            if(!map.isEmpty()){
                try(TraceSpan span = Tracer.create("AlgoRedisStorage", "flush")){
                    span.addTag("id", id);
                    JedisClient jedis = null;
                    boolean isBroken = false;
                    jedis = getJedis();
                    byte[] idByte = encode(id);
                    try {
                        jedis.hmset(idByte, map);
                        jedis.expire(idByte, timeout);
                        // The buffer is cleared only after both hmset and expire succeed, so a
                        // failure leaves the entries buffered for a later flush.
                        map.clear();
                        size = 0;
                    } catch (Exception e) {
                        isBroken = true;
                        throw new KDException(e, BosErrorCode.redisRead, "put key:" + id);
                    } finally {
                        release(jedis, isBroken);
                    }
                }

            }
        }

        @Override
        public void put(String key, byte[] value) throws IOException {
            // Counted before a duplicate key is replaced, so overwriting a key adds both lengths.
            // With the default threshold, two puts of 30000 bytes reach 60000, which exceeds 51200
            // and flushes.
            size += value.length;
            byte[] keyBytes = encode(key);
            map.keySet().removeIf(k -> Arrays.equals(k, keyBytes));
            map.put(keyBytes, value);
            // Strictly greater, so a buffer of exactly the threshold is not flushed yet.
            if(size > writeFlushThreshold){
                flush();
            }
        }
    }


    /**
     * SafeEncoder encodes the string as UTF-8 bytes.
     */
    private byte[] encode(String s){
        return SafeEncoder.encode(s);
    }

    @Override
    public String getName() {
        return "redis";
    }
}
