/*
 * Hands out Redis clients for a session cache in one of two modes. In single mode every getJedis
 * call wraps a fresh client from createJedisClient. In pipelined mode one shared wrapper is reused
 * until it is closed, so queued commands accumulate on it. Mode switches and syncAndReturn flush
 * the shared wrapper, close it and replace it with one built for the current mode, all
 * synchronized on the instance, the same monitor getJedis uses when it rebuilds.
 */
package kd.bos.cache.redis;

import java.util.List;

import kd.bos.cache.Cacheable;
import kd.bos.redis.JedisClient;

public abstract class AbstractRedisSessionCache implements Cacheable {

    private volatile JedisClientWrapper jedisClientWrapper = null;

    protected abstract JedisClient createJedisClient();

    protected final JedisClient getJedis() {
        if (RedisMode.single.equals(mode)) {
            return new JedisClientWrapper(createJedisClient(), mode);
        } else if (jedisClientWrapper != null && !jedisClientWrapper.isClosed()) {
            return jedisClientWrapper;
        } else {
            synchronized (this) {
                if (jedisClientWrapper == null || jedisClientWrapper.isClosed()) {
                    jedisClientWrapper = new JedisClientWrapper(createJedisClient(), mode);
                }
                return jedisClientWrapper;
            }
        }
    }

    private volatile RedisMode mode = RedisMode.single;

    @Override
    public final synchronized void pipelinedMode() {
        if (RedisMode.pipelined.equals(mode)) {
            return;
        }
        // Pending pipelined results are flushed before the mode changes. The wrapper that
        // syncAndReturn recreates still carries the old mode, so it is released and rebuilt below.
        syncAndReturn();
        mode = RedisMode.pipelined;
        if (jedisClientWrapper != null) {
            release(jedisClientWrapper, false);
            jedisClientWrapper = new JedisClientWrapper(createJedisClient(), mode);
        }
    }

    @Override
    public final synchronized void singleMode() {
        if (RedisMode.single.equals(mode)) {
            return;
        }
        syncAndReturn();
        mode = RedisMode.single;
        if (jedisClientWrapper != null) {
            release(jedisClientWrapper, false);
            jedisClientWrapper = new JedisClientWrapper(createJedisClient(), mode);
        }
    }

    @Override
    public final synchronized List<Object> syncAndReturn() {
        List<Object> ls = null;
        if (jedisClientWrapper != null) {
            ls = jedisClientWrapper.syncAndReturn();
            release(jedisClientWrapper, false);
            jedisClientWrapper = new JedisClientWrapper(createJedisClient(), mode);
        }
        return ls;
    }

    protected final void release(JedisClientWrapper wrapper, boolean isBroken) {
        if (wrapper != null && !wrapper.isClosed()) {
            // A pipelined wrapper gives its connection back only through syncAndReturn.
            wrapper.syncAndReturn();
            wrapper.close();
        }
    }

    @Override
    public String toString() {
        return "current used mode is : "+mode.name();
    }

}
