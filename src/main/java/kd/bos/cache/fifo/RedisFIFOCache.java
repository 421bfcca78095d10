/*
 * Implements a first-in, first-out queue per key on a Redis list: push appends to the tail with
 * RPUSH and pop removes from the head with LPOP, so values come out in the order they went in.
 * Each operation fetches a client, works under the key with a fifo- prefix, and closes the client
 * in a finally block. Any Redis error is rethrown as a KDException naming the prefixed key.
 */
package kd.bos.cache.fifo;

import java.util.ArrayList;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.cache.FIFOCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

public class RedisFIFOCache implements FIFOCache {

  private Log logger = LogFactory.getLog(RedisFIFOCache.class);

  protected void release(JedisClient jedis, boolean isBroken) {
    if (jedis != null)
      jedis.close();
  }

  private String getConfigKey() {
    return "fifocache.redis.configKey";
  }

  private JedisClient getJedis() {
    return getJedis(getConfigKey());
  }

  /**
   * Resolves the Redis URL on every call. The fifocache.redis.configKey system property is tried
   * first, and if it is unset the sessionless cache's config key is read instead; a URL that is
   * still null is passed to RedisFactory as is.
   */
  private JedisClient getJedis(String configKey) {
    String url = null;
    url = System.getProperty(configKey);
    if (url == null) {
      logger.warn("FIFO cache not found for (configKey=" + configKey + "), use global sessionless cache.");
      configKey = CacheConfigKeys.getSessionlessConfigKey(null);
      url = System.getProperty(configKey);
    }
    if (url != null) {
      String info = "Load FIFO cache for (configKey=" + configKey + ") ";
      logger.info(info);
    }
    return RedisFactory.getJedisClient(url);
  }

  /**
   * Namespaces queue keys, so a queue named orders is stored as the Redis list fifo-orders.
   */
  private String createKey(String key) {
    return "fifo-" + key;
  }

  @Override
  public void push(String key, String value) {
    JedisClient jedis = getJedis();
    boolean isBroken = false;
    try {
      key = createKey(key);
      jedis.rpush(key, value);
    } catch (Exception e) {
      isBroken = true;
      throw new KDException(BosErrorCode.redisRead, "push key:" + key);
    } finally {
      release(jedis, isBroken);
    }
  }

  @Override
  public void push(String key, String... values) {
    JedisClient jedis = getJedis();
    boolean isBroken = false;
    try {
      key = createKey(key);
      jedis.rpush(key, values);
    } catch (Exception e) {
      isBroken = true;
      throw new KDException(BosErrorCode.redisRead, "push key:" + key);
    } finally {
      release(jedis, isBroken);
    }
  }

  @Override
  public String pop(String key) {
    JedisClient jedis = getJedis();
    boolean isBroken = false;
    try {
      key = createKey(key);
      return jedis.lpop(key);
    } catch (Exception e) {
      isBroken = true;
      throw new KDException(BosErrorCode.redisRead, "pop key:" + key);
    } finally {
      release(jedis, isBroken);
    }
  }

  @Override
  public String[] pop(String key, int n) {
    JedisClient jedis = getJedis();
    boolean isBroken = false;
    // A negative n makes this constructor throw before the try block, so that error is not wrapped
    // in a KDException.
    ArrayList<String> list = new ArrayList<String>(n);
    try {
      key = createKey(key);

      for (int i = 0; i < n; i++) {
        String s = jedis.lpop(key);
        // A null from LPOP means the list is empty, so the loop stops early: with three values
        // queued and n = 5, the result holds those three in queue order.
        if (s == null) {
          break;
        }
        list.add(s);
      }
      return list.toArray(new String[list.size()]);
    } catch (Exception e) {
      isBroken = true;
      throw new KDException(BosErrorCode.redisRead, "pop key:" + key);
    } finally {
      release(jedis, isBroken);
    }
  }
}
