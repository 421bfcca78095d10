package kd.bos.dlock;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

/**
 * A lock shared by all nodes, held as a Redis key (on the redis.serversForCache servers) that
 * expires after a minute, so a crashed holder cannot block the others for ever.
 */
public class DLock implements AutoCloseable {

    private static final String redis_url_key = "redis.serversForCache";
    private static final String key_prefix = "dlock:";
    private static final int expire_seconds = 60;
    private static final long retry_millis = 50;

    private final String key;
    private final String owner = UUID.randomUUID().toString();
    private boolean locked;

    private DLock(String path) {
        this.key = key_prefix + path;
    }

    public static DLock create(String path) {
        return new DLock(path);
    }

    /**
     * Waits until the lock is free and takes it.
     */
    public void lock() {
        while (true) {
            try (JedisClient jedis = getJedis()) {
                if (jedis.setnx(key.getBytes(StandardCharsets.UTF_8), owner.getBytes(StandardCharsets.UTF_8)) == 1) {
                    jedis.expire(key, expire_seconds);
                    locked = true;
                    return;
                }
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            try {
                Thread.sleep(retry_millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for lock " + key, e);
            }
        }
    }

    /**
     * Releases the lock if this instance holds it.
     */
    @Override
    public void close() {
        if (!locked) {
            return;
        }
        locked = false;
        try (JedisClient jedis = getJedis()) {
            if (owner.equals(jedis.get(key))) {
                jedis.del(key);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static JedisClient getJedis() {
        return RedisFactory.getJedisClient(System.getProperty(redis_url_key));
    }
}
