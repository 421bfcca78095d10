/*
 * Builds a SubPub client from the Redis URL in system properties, preferring the msgjet-specific
 * key and falling back to the default sessionless key. URLs starting with redis:, sentinel: or
 * cluster: (in any letter case) go straight to RedisFactory. Any other form is rewritten into a
 * redis: URL for its first host. Every failure is wrapped in a KDException with the
 * redisConnection code.
 */
package kd.bos.msgjet.channel.redis;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.redis.RedisFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;

public class RedisUtil {
	protected static SubPub getClient(){
		try (TraceSpan tracer = Tracer.create("RedisChannel", "getJedis");) {
			String url = null;
			if (url == null) {
				String configKey = CacheConfigKeys.getSessionlessConfigKey("msgjet");
				if (configKey != null) {
					url = System.getProperty(configKey);
				}
			}
			if (url == null) {
				String configKey = CacheConfigKeys.getSessionlessConfigKey(null);
				url = System.getProperty(configKey);
			}
			//兼容redis配置,支持多redis连接信息,取第一个
			//redis:ip:port/password,sentinel:ip:port/password,cluster:ip:password/port;ip:password/port
			if (url.toLowerCase().startsWith("redis:") || url.toLowerCase().startsWith("sentinel:")) {
				return new JedisSubPub((Jedis) RedisFactory.$getJedisClientOriginal(url));
			} else if (url.toLowerCase().startsWith("cluster:")) {
				return new JedisClusterSubPub((JedisCluster) RedisFactory.$getJedisClientOriginal(url));
			} else {
				// Example: "x:host1:6379;x:host2:6380/pw" keeps the part before the first
				// semicolon and splits it into [x, host1, 6379], which yields
				// "redis:host1:6379/pw". A plain "host1:6379" takes the two-part branch instead.
				String[] parts = url.split("/");
				String password = null;
				if (parts.length == 2) {
					password = parts[1];
				}
				url = parts[0];
				String[] redisAddr = url.split(";")[0].split(":");

				String ip = null;
				String port = null;
				if (redisAddr.length == 3) {
					ip = redisAddr[1];
					port = redisAddr[2];
				} else if (redisAddr.length == 2) {
					ip = redisAddr[0];
					port = redisAddr[1];
				}
				url = "redis:" + ip + ":" + port;
				if (password != null) {
					url = url + "/" + password;
				}
				return new JedisSubPub((Jedis) RedisFactory.$getJedisClientOriginal(url));
			}
		} catch (Throwable t) {
			throw new KDException(t, BosErrorCode.redisConnection, new Object[] { t });
		}
	}
}
