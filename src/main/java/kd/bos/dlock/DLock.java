package kd.bos.dlock;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import kd.bos.instance.Instance;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

/**
 * A lock shared by all nodes, held as a Redis key (on the redis.serversForCache servers) that
 * expires after a minute, so a crashed holder cannot block the others for ever. The key's value
 * names the holder.
 */
public class DLock implements AutoCloseable {

    private static final String redis_url_key = "redis.serversForCache";
    private static final String key_prefix = "dlock:";
    private static final int expire_seconds = 60;

    private final String path;
    private final String key;
    private final String owner = Instance.getInstanceId() + "/" + Thread.currentThread().getName() + "#" + UUID.randomUUID();
    private long retryMillis = 50;
    private boolean locked;

    private DLock(String path) {
        this.path = path;
        this.key = key_prefix + path;
    }

    public static DLock create(String path) {
        return new DLock(path);
    }

    /**
     * Polls more often while waiting, for locks held only briefly.
     */
    public DLock fastMode() {
        this.retryMillis = 5;
        return this;
    }

    /**
     * Waits until the lock is free and takes it.
     */
    public void lock() {
        while (!tryAcquire()) {
            sleep();
        }
    }

    /**
     * Waits at most timeoutMillis for the lock; true when it was taken.
     */
    public boolean tryLock(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!tryAcquire()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            sleep();
        }
        return true;
    }

    private boolean tryAcquire() {
        try (JedisClient jedis = getJedis()) {
            // the key and its expiry are set in one command, so no key is left without one
            if ("OK".equals(jedis.set(key, owner, "NX", "EX", expire_seconds))) {
                locked = true;
            }
        }
        return locked;
    }

    private void sleep() {
        try {
            Thread.sleep(retryMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for lock " + path, e);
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
        }
    }

    /**
     * The locks held now, by path.
     */
    public static Map<String, DLockInfo> getAllLockInfo() {
        Map<String, DLockInfo> ret = new TreeMap<>();
        try (JedisClient jedis = getJedis()) {
            for (String key : jedis.keys(key_prefix + "*")) {
                String owner = jedis.get(key);
                if (owner != null) {
                    String path = key.substring(key_prefix.length());
                    ret.put(path, new DLockInfo(path, owner));
                }
            }
        }
        return ret;
    }

    public static DLockInfo getLockInfo(String path) {
        try (JedisClient jedis = getJedis()) {
            String owner = jedis.get(key_prefix + path);
            return owner == null ? null : new DLockInfo(path, owner);
        }
    }

    /**
     * Releases the locks whoever holds them.
     */
    public static void forceUnlock(String... paths) {
        delete(paths);
    }

    /**
     * Removes what is left of the locks.
     */
    public static void forceClear(String... paths) {
        delete(paths);
    }

    private static void delete(String... paths) {
        try (JedisClient jedis = getJedis()) {
            for (String path : paths) {
                jedis.del(key_prefix + path);
            }
        }
    }

    private static JedisClient getJedis() {
        return RedisFactory.getJedisClient(System.getProperty(redis_url_key));
    }
}
