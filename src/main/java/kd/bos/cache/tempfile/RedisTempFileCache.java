/*
 * Stores temporary file bytes in Redis under generated ids that expire, and hands back either a
 * relative download URL or a map holding the resolved config key and the id. Each public operation
 * resolves a Redis client through getJedis, runs its commands, and closes the client in a finally
 * block, so no client is kept between calls. A saved file occupies two keys with the same timeout:
 * the id holding the bytes and the id plus ".filename" holding the name. The URL-based methods
 * parse the query string that makeUrl builds and then delegate to get or delete.
 */
package kd.bos.cache.tempfile;

import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

import redis.clients.util.SafeEncoder;

public class RedisTempFileCache implements TempFileCache, TempFileCacheDownloadable {

	private Log logger = LogFactory.getLog(RedisTempFileCache.class);
	
	/**
	 * System property tried first for the Redis URL; getJedis falls back to sessionless keys when
	 * it is unset.
	 */
	private final String configKey = "tempfile.redis";

	/**
	 * Every generated id starts with this, and get and delete return early for a non-null id
	 * without it, so only keys made by createId are read or removed.
	 */
	private static final String ID_PREFIX = "tempfile-";

	protected void release(JedisClient jedis, boolean isBroken) {
		if (jedis != null) {
			jedis.close();
		}
	}

	private JedisInfo getJedis(){
		return this.getJedis(configKey);
	}
	
	/**
	 * Resolves the URL in three steps: the given property, then the sessionless "tempfile" key,
	 * then the global sessionless key with a warning. The parameter is reassigned at each
	 * fallback, so the key stored in the result is the last one tried, even when no step found a
	 * URL.
	 */
	private JedisInfo getJedis(String configKey) {
		String url = null;
		
		url = System.getProperty(configKey);
		
		if(url == null){
			configKey = CacheConfigKeys.getSessionlessConfigKey("tempfile"); // for short
			url = System.getProperty(configKey);
		}
		
		if(url == null){
			logger.warn("TempFile cache not found for (configKey=" + configKey + "), use global sessionless cache.");
			configKey = CacheConfigKeys.getSessionlessConfigKey(null); // for global
			url = System.getProperty(configKey);
		}
		
		if(url != null) {
			String info = 
					"Load TempFile cache for " 
					+ "(configKey=" + configKey + ") ";
			logger.info(info);
		}

		JedisInfo jedisInfo = new JedisInfo();
		jedisInfo.jedis = RedisFactory.getJedisClient(url);
		jedisInfo.configKey = configKey;
		return jedisInfo;
	}

	@Override
	public String saveAsUrl(String filename, InputStream in, int timeout) {
		// Reads the whole stream into memory before saving; a read failure is reported as
		// uploadFailed rather than a Redis error.
		try {
			return this.saveAsUrl(filename, com.google.common.io.ByteStreams.toByteArray(in), timeout);
		} catch (IOException e) {
			throw new KDException(BosErrorCode.uploadFailed, new Object[]{e});
		}
	}

	@Override
	public String saveAsUrl(String filename, byte[] bytes, int timeout) {

		JedisInfo jedisInfo = this.getJedis();
		JedisClient jedis = jedisInfo.jedis;
		String id = null;
		boolean isBroken = false;
		try {
			// Retries with a fresh id until SETNX creates a new key, so an existing entry is never
			// overwritten; with random UUIDs a second pass is not expected.
			while (true) {
				id = createId();
				byte[] key = SafeEncoder.encode(id);

				// SETNX returns 1 when it created the key and 0 when the key already existed.
				long l = jedisInfo.jedis.setnx(key, bytes);
				if (l != 0) {
					// The timeout is applied by a separate EXPIRE after SETNX, so a failure
					// between the two calls would leave the data key without a TTL.
					jedisInfo.jedis.expire(key, timeout);

					// save filename
					String fileNameKey = id + ".filename";
					// Name stored under "<id>.filename" with the same timeout, so it expires with
					// the data; get reads it back from the same suffix.
					jedisInfo.jedis.setex(fileNameKey, timeout, filename);

					break;
				}
			}
		} catch (Exception e) {
			isBroken = true;
			throw new KDException(BosErrorCode.redisRead, new Object[]{"saveAsUrl key:" + id, e});
		} finally {
			release(jedis, isBroken);
		}

		// The URL embeds the resolved config key, not the configKey field, so it reflects
		// whichever fallback getJedis used.
		return this.makeUrl(jedisInfo.configKey, id);
	}
	@Override
	public Map<String, String> save(String filename, InputStream in, int timeout) {
		try {
			return this.save(filename, com.google.common.io.ByteStreams.toByteArray(in), timeout);
		} catch (IOException e) {
			throw new KDException(BosErrorCode.uploadFailed, new Object[]{e});
		}
	}
	@Override
	public Map<String, String> save(String filename, byte[] bytes, int timeout) {
		
		JedisInfo jedisInfo = this.getJedis();
		JedisClient jedis = jedisInfo.jedis;
		String id = null;
		boolean isBroken = false;
		try {
			while (true) {
				id = createId();
				byte[] key = SafeEncoder.encode(id);

				long l = jedisInfo.jedis.setnx(key, bytes);
				if (l != 0) {
					jedisInfo.jedis.expire(key, timeout);

					// save filename
					String fileNameKey = id + ".filename";
					jedisInfo.jedis.setex(fileNameKey, timeout, filename);

					break;
				}
			}
		} catch (Exception e) {
			isBroken = true;
			throw new KDException(BosErrorCode.redisRead, new Object[]{"saveAsUrl key:" + id, e});
		} finally {
			release(jedis, isBroken);
		}
		// Returns the resolved key under "configkey" and the generated id under "id" instead of a
		// URL.
		Map<String, String> items = new HashMap<>();
		items.put("configkey", jedisInfo.configKey);
		items.put("id", id);
		return items;
	}
	

	/**
	 * With config key "tempfile.redis" and id "tempfile-1234", the result is
	 * "tempfile/download.do?configKey=tempfile.redis&id=tempfile-1234".
	 */
	private String makeUrl(String configKey, String id) {
		configKey = this.encodeConfigKey(configKey);
		return String.format("tempfile/download.do?configKey=%s&id=%s", configKey, id);
	}

	@Override
	public Content download(HttpServletRequest request) {
		
		// Reads the same two query parameters that makeUrl writes.
		String id = request.getParameter("id");
		String configKey = request.getParameter("configKey");
		configKey = this.decodeConfigKey(configKey);
		return get(configKey, id);
	}

	@Override
	public kd.bos.cache.tempfile.TempFileCacheDownloadable.Content download(Map<String, String> params) {
		String id = params.get("id");
		String configKey = params.get("configKey");
		configKey = this.decodeConfigKey(configKey);
		return get(configKey, id);
	}
	
	/**
	 * Returns the key unchanged; makeUrl encodes with it and every reader decodes with
	 * decodeConfigKey, so the two must stay inverse.
	 */
	private String encodeConfigKey(String configKey) {
		return configKey;
	}

	private String decodeConfigKey(String configkey) {
		return configkey;
	}

	@Override
	public Content get(String configKey, String id) {

		// A foreign id yields null without touching Redis, the same result as an expired one.
		if (id != null && !id.startsWith(ID_PREFIX)) {
			return null;
		}

		// The client comes from the default lookup; the configKey argument appears only in the
		// error message.
		JedisInfo jedisInfo = this.getJedis();
		JedisClient jedis = jedisInfo.jedis;

		boolean isBroken = false;
		try {
			byte[] key = SafeEncoder.encode(id);
			byte[] values = jedis.get(key);
			// A missing or expired data key returns null, which callers must handle.
			if (values == null) {
				return null;
			}

			// get filename
			String filenameKey = id + ".filename";
			// May be null if the filename key expired before the data key or was never written.
			String filename = jedis.get(filenameKey);

			// Length is the stored byte count; the stream reads from the in-memory array, so it
			// needs no Redis connection after the client is released.
			return new Content(values.length,
					com.google.common.io.ByteSource.wrap(values).openBufferedStream(), filename);
		} catch (Exception e) {
			isBroken = true;
			throw new KDException(BosErrorCode.redisRead, new Object[]{"get key:" + id + ", configKey:" + configKey, e});
		} finally {
			release(jedis, isBroken);
		}
	}
	
	@Override
	public void delete(String configKey, String id) {

		if (id != null && !id.startsWith(ID_PREFIX)) {
			return;
		}

		JedisInfo jedisInfo = this.getJedis();
		JedisClient jedis = jedisInfo.jedis;

		boolean isBroken = false;
		try {
			byte[] key = SafeEncoder.encode(id);
			// Deletes only the data key; the ".filename" key stays until its own timeout.
			jedis.del(key);
		} catch (Exception e) {
			isBroken = true;
			throw new KDException(BosErrorCode.redisRead, new Object[]{"get key:" + id + ", configKey:" + configKey, e});
		} finally {
			release(jedis, isBroken);
		}
	}

	
	private String createId() {
		// Gives "tempfile-" followed by a 36-character random UUID.
		return ID_PREFIX + UUID.randomUUID().toString();
	}

	/**
	 * Pairs a client with the config key that selected its URL, so callers can put that key into
	 * the URL or result map.
	 */
	private class JedisInfo {
		JedisClient jedis;
		String configKey;
	}
	
	@Override
	public InputStream getInputStream(String url) {
		try {
			// For "tempfile/download.do?configKey=tempfile.redis&id=tempfile-1234" this yields the
			// map {configKey=tempfile.redis, id=tempfile-1234}; a URL without "?" or a pair
			// without "=" throws and is reported as downloadFailed.
			String[] pairstr = url.split("\\?");
			String[] pairs = pairstr[1].split("&");
			Map<String, String> m = new HashMap<>();
			for (String pair : pairs) {
				String[] p = pair.split("=");
				m.put(p[0], p[1]);
			}

			String id = m.get("id");
			String configKey = m.get("configKey");
			
			configKey = this.decodeConfigKey(configKey);
			// get returns null for a missing entry, so that case also ends as downloadFailed
			// through the catch below.
			return this.get(configKey, id).getInputStream();
		} catch (Exception e) {
			throw new KDException(BosErrorCode.downloadFailed, new Object[]{"url: " + url, e});
		}
	}

	/** 
     * 保存成完整的URL
     * @see kd.bos.cache.tempfile.TempFileCache#saveAsFullUrl(java.lang.String, java.io.InputStream, int)
     */
    @Override
    public String saveAsFullUrl(String filename, InputStream in, int timeout) {
		String url = saveAsUrl(filename, in, timeout);
		// Prefixes the relative URL with the client's full context path from the current thread's
		// RequestContext.
		return getUrlPrefix() + url;
	}
	
	@Override
	public String saveAsFullUrl(String filename, byte[] bytes, int timeout) {
		String url = saveAsUrl(filename, bytes, timeout);
		return getUrlPrefix() + url;
	}
	
	private String getUrlPrefix() {
		// Works only on a thread bound to a RequestContext with a full context path; otherwise
		// saving has already succeeded but the call still throws.
		RequestContext rc = RequestContext.get();
		if (rc != null && rc.getClientFullContextPath() != null) {
			return rc.getClientFullContextPath();
		} else {
			throw new KDException(BosErrorCode.storageFileSaveFailed,
					new Object[]{"Can't saveAsFullUrl() in not web request, use saveAsUrl() instead."});
		}
	}
	  
    @Override
    public void remove(String url) {
		try {
			
			// Parses the URL the same way as getInputStream; the early return in delete means a
			// foreign id is silently ignored.
			String[] pairstr = url.split("\\?");
			String[] pairs = pairstr[1].split("&");
			Map<String, String> m = new HashMap<>();
			for (String pair : pairs) {
				String[] p = pair.split("=");
				m.put(p[0], p[1]);
			}

			String id = m.get("id");
			String configKey = m.get("configKey");
			
			configKey = this.decodeConfigKey(configKey);
			this.delete(configKey, id);
		} catch (Exception e) {
			throw new KDException(BosErrorCode.deleteFailed, new Object[]{"url: " + url, e});
		}
	}

}
