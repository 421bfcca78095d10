/*
 * Builds cache keys for login-related data and reads and writes them in one shared distributed
 * cache region. Each getType4 method returns a type string, usually a fixed tag joined to a token,
 * tenant or user id by underscores. The attribute methods then join that type and a caller key
 * with a hyphen before touching the cache. Voice login tokens use their own key form and an expiry
 * read from a system property.
 */
package kd.bos.login;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CacheLoginData {
	// 缓存登录用数据
	private static final String CACHE_REGION = "LOGIN_DATA";
	/**
	 * One cache handle for the LOGIN_DATA region, created when the class loads and shared by every
	 * static method.
	 */
	private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache(CACHE_REGION);
	private static String YZJ_QR_TOKEN = "Yzj_QR";
	private static String YZJPCD_QR_TOKEN = "YzjP_QR";
    private static String YZJ_USER_TENANTS = "Yzj_UserTenantList";
	private static String YZJ_EKEY = "Yzj_EKey";
	private static String YZJ_IMSDK_KEYDATA = "Yzj_User_Imsdk_KeyData";
	private static String YZJ_IMSDK_TICKET = "Yzj_User_Imsdk_Ticket";
	private static String YZJ_IMSDK_GROUP = "Yzj_Imsdk_Group";
	private static String AI_LOGIN_TOKEN = "AI_LOGIN_TOKEN";
	private static String AI_LOGIN_SESSION = "AI_LOGIN_SESSION";
	private static String VOICE_SAYING_FLAG = "VOICE_SAYING_FLAG";
	private static String VERIFY_CODE = "VERIFY_CODE";
	private static Log logger = LogFactory.getLog(CacheLoginData.class);

	public static String getType4VerifyCode() {
		return VERIFY_CODE;
	}

	public static String getType4YzjQR(String token) {
		return YZJ_QR_TOKEN + "_" + token;
	}

	public static String getType4YzjpcdQR() {
		// Ends in an underscore with nothing after it, so every caller gets the same type.
		return YZJPCD_QR_TOKEN + "_";
	}

	public static String getType4AILogin(String token) {
		return AI_LOGIN_TOKEN + "_" + token;
	}

	public static String getType4AILoginSession(String token) {
		return AI_LOGIN_SESSION + "_" + token;
	}

	public static String getType4VoiceSayingFlag() {
		return VOICE_SAYING_FLAG + "_";
	}

	public static String getType4YzjEKey(String tenantId) {
		// The tenant id comes first here, e.g. tenant "t1" gives "t1_Yzj_EKey".
		return tenantId + "_" + YZJ_EKEY;
	}

	public static String getType4YzjUserTenantList(String userId) {
		return YZJ_USER_TENANTS + "_" + userId;
	}

	public static String getType4UserImsdkKeyData(String tenantId, String userId) {
		return tenantId + "_" + YZJ_IMSDK_KEYDATA + "_" + userId;
	}

	public static String getType4UserImsdkTicket(String tenantId, String userId) {
		return tenantId + "_" + YZJ_IMSDK_TICKET + "_" + userId;
	}

	public static String getType4ImsdkGroup(String tenantId, String userId, String otherOpenid) {
		return tenantId + "_" + YZJ_IMSDK_GROUP + "_" + userId + "_" + otherOpenid;
	}

	private static String getKeyPrefix(String type) {
		return type + "-";
	}

	/**
	 * The combined key is type, hyphen, key: type "Yzj_QR_abc" with key "state" gives
	 * "Yzj_QR_abc-state".
	 */
	private static String conbineKey(String type, String key) {
		return getKeyPrefix(type) + key;
	}

	private static String[] conbineKeys(String type, String[] keys) {
		String[] ret = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			ret[i] = conbineKey(type, keys[i]);
		}
		return ret;
	}

	private static Map<String, String> conbineKeys(String type, Map<String, String> map) {
		Map<String, String> result = new HashMap();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}

	/**
	 * Looks up the bare type, so it returns what setAttributes stored under it, not entries that
	 * setAttribute wrote under combined keys.
	 */
	public static Map<String, String> getCache(String type) {
		return cache.getAll(type);
	}

	public static String getAttribute(String type, String key) {
		return cache.get(conbineKey(type, key));
	}

	public static void setAttribute(String type, String key, String value) {
		cache.put(conbineKey(type, key), value);
	}

	public static void setAttribute(String type, String key, String value, int timeout) {
		cache.put(conbineKey(type, key), value, timeout);
	}

	public static void setAttributes(String type, Map<String, String> map) {
		cache.put(type, map);
	}

	public static void remove(String type) {
		cache.remove(type);
	}

	private static String getType4VoiceToken(String token) {
		// The "_voice_" part keeps these keys apart from getType4AILogin: token "x" gives
		// "AI_LOGIN_TOKEN_voice_x", not "AI_LOGIN_TOKEN_x".
		return AI_LOGIN_TOKEN + "_voice_" + token;
	}

	public static void addVoiceToken(String token) {
		String key = "login.voice.token.timeout";
		String value = System.getProperty(key);
		// A missing or empty property falls back to 120 and is logged. A non-numeric value makes
		// parseInt throw NumberFormatException, so nothing is cached.
		if ((value == null) || (value.isEmpty())) {
			value = "120";
			logger.info("Voice login's " + String.format("%s is not configured at zookeeper.", new Object[] { key }));
		}
		int timeout = Integer.parseInt(value);

		cache.put(getType4VoiceToken(token), token, timeout);
	}

	public static boolean isEffectiveToken(String token) {
		// Only the key's presence is checked, so this is true while the entry written by
		// addVoiceToken remains and false after its timeout.
		return cache.contains(getType4VoiceToken(token));
	}
}
