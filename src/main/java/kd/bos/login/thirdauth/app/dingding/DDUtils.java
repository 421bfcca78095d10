/*
 * Calls the DingTalk open API over HTTP GET. getAccess_token gets a token from an app key and
 * secret, getUserId turns a login code into a user id, and getUserInfo fetches that user's record.
 * Each reply is parsed with fastjson into a string map and counts as successful only when errcode
 * is 0; otherwise the error is logged and null returned. Tokens live in three static maps shared
 * by all threads, keyed by key plus secret. The host defaults to oapi.dingtalk.com and can be
 * changed with the dingtalk.host system property.
 */
package kd.bos.login.thirdauth.app.dingding;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.HashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

public class DDUtils {

	private static Log logger = LogFactory.getLog(DDUtils.class);
	/**
	 * Token per key; written together with the two maps below under this map's monitor.
	 */
	private static HashMap<String, String> access_token_Map = new HashMap<String, String>();
	/**
	 * Lifetime in seconds recorded for each stored token.
	 */
	private static HashMap<String, Long> access_token_expires_Map = new HashMap<String, Long>();
	/**
	 * Time each token was stored, in epoch milliseconds.
	 */
	private static HashMap<String, Long> access_token_time_Map = new HashMap<String, Long>();
	/**
	 * Only one token refresh runs at a time across all keys; a caller that waited finds the token
	 * another thread stored.
	 */
	private static Object lockObj = new Object();

	public static String getAccess_token(String appkey, String appsecret) {
		if (null == appkey || appkey.trim().isEmpty()) {
			logger.info("error ::: appkey is null !");
			return null;
		} else if (null == appsecret || appsecret.trim().isEmpty()) {
			logger.info("error ::: appsecret is null !");
			return null;
		} else {
			// 先从缓存读取未过期的access_token
			long current_time = System.currentTimeMillis();
			String key = appkey + appsecret;
			String access_token;
			Long access_token_expires;
			Long access_token_time;
			// The three values are read under the same monitor that guards the writes, so a token
			// is seen with the lifetime and time stored with it.
			synchronized (access_token_Map) {
				access_token = access_token_Map.get(key);
				access_token_expires = access_token_expires_Map.get(key);
				access_token_time = access_token_time_Map.get(key);
			}
			// A token is reused while its age in whole seconds stays below its lifetime minus 30.
			// With 7200 seconds it is reused up to an age of 7169 seconds and refreshed from 7170
			// on.
			if (null != access_token && (current_time - access_token_time) / 1000 < access_token_expires - 30) {
				logger.info("from cache get access_token  ");
				return access_token;
			}

			synchronized (lockObj) {
				// Time and cache are read again after taking the lock, since a thread that held
				// the lock before may have just stored a fresh token.
				current_time = System.currentTimeMillis();
				// 加锁后重新读取缓存时间，其他线程可能已刷新
				access_token_expires = access_token_expires_Map.get(key);
				access_token_time = access_token_time_Map.get(key);
				if (null != access_token_Map.get(key) && (current_time - access_token_time) / 1000 < access_token_expires - 30) {
					logger.info("from cache get access_token 2 ");
					return access_token_Map.get(key);
				}

				logger.info("get access_token from dd ");

				StringBuilder access_token_url = new StringBuilder(
						System.getProperty("dingtalk.host", "https://oapi.dingtalk.com") + "/gettoken?appkey=");
				access_token_url.append(appkey).append("&appsecret=")
						.append(appsecret);
				logger.info("access_token_url : https://oapi.dingtalk.com/gettoken");
				HashMap<String, String> map = null;
				try {
					String data = HttpClientUtils.get(access_token_url
							.toString());
					logger.info("access_token_url response received");
					map = JSON
							.parseObject(
									data,
									new TypeReference<HashMap<String, String>>() {
									});
				} catch (Exception e) {
					logger.error(e);
				}
				// An exception during the request or parsing leaves map null, so nothing is cached
				// and null is returned.
				if (map == null) {
					return null;
				} else {
					if (map.get("errcode").equals("0")) {
						synchronized (access_token_Map) {
							access_token_Map.put(key, map.get("access_token"));
							// The lifetime is fixed at 7200 seconds here rather than taken from
							// the reply.
							access_token_expires_Map.put(key, 7200L);// 凭证有效时间，单位：秒, 2小时过期
							access_token_time_Map.put(key,
									System.currentTimeMillis());
						}
						return map.get("access_token");
					} else {
						// An error reply is not cached, so the next call asks again.
						logger.error(map.get("errmsg"));
						return null;
					}
				}
			}

		}
	}

	public static String getUserId(String access_token, String code) {
		// A blank code or token returns null before any request is made.
		if (null == code || code.trim().isEmpty()) {
			logger.info("error ::: code is null !");
			return null;
		} else if (null == access_token || access_token.trim().isEmpty()) {
			logger.info("error ::: access_token is null !");
			return null;
		} else {
			StringBuilder getUserId_url = new StringBuilder(
					System.getProperty("dingtalk.host", "https://oapi.dingtalk.com") + "/user/getuserinfo?access_token=");
			getUserId_url.append(access_token).append("&code=").append(code);
			logger.info("access_token_url : https://oapi.dingtalk.com/user/getuserinfo");
			HashMap<String, String> map = null;
			try {
				String data = HttpClientUtils.get(getUserId_url.toString());
				map = JSON
						.parseObject(
								data,
								new TypeReference<HashMap<String, String>>() {
								});
				logger.info("getUserId_url response: " + data);
			} catch (Exception e) {
				logger.error(e);
			}
			if (map == null) {
				return null;
			} else {
				// On errcode 0 the reply's userid field is the result.
				if (map.get("errcode").equals("0")) {
					return map.get("userid");
				} else {
					logger.error(map.get("errmsg"));
					return null;
				}
			}
		}
	}

	public static HashMap<String, String> getUserInfo(String access_token,
			String userId) {
		// A blank user id or token returns null without a request.
		if (null == userId || userId.trim().isEmpty()) {
			logger.info("error ::: userId is null !");
			return null;
		} else if (null == access_token || access_token.trim().isEmpty()) {
			logger.info("error ::: access_token is null !");
			return null;
		} else {
			StringBuilder getUserInfo_url = new StringBuilder(
					System.getProperty("dingtalk.host", "https://oapi.dingtalk.com") + "/user/get?access_token=");
			getUserInfo_url.append(access_token).append("&userid=")
					.append(userId);
			logger.info("access_token_url : https://oapi.dingtalk.com/user/get?userid=" + userId);
			HashMap<String, String> map = null;
			try {
				String data = HttpClientUtils.get(getUserInfo_url.toString());
				map = JSON
						.parseObject(
								data,
								new TypeReference<HashMap<String, String>>() {
								});
				logger.info("access_token_url response: " + data);
			} catch (Exception e) {
				logger.error(e);
			}
			if (map == null) {
				return null;
			} else {
				// The whole reply is returned, so callers read mobile, errcode and errmsg from it
				// directly.
				if (map.get("errcode").equals("0")) {
					return map;
				} else {
					logger.error(map.get("errmsg"));
					return null;
				}
			}
		}
	}

}
