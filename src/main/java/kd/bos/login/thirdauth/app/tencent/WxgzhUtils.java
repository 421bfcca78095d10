/*
 * Calls the WeChat OAuth HTTP endpoints used for official-account login. Both methods build a GET
 * URL on the host set by system property wxgzh.host, falling back to the public WeChat API host.
 * They parse the JSON reply into a string map and treat any errcode key as failure. Blank input, a
 * failed request or parse, and an error reply all return null, so callers need only a null or
 * empty check.
 */
package kd.bos.login.thirdauth.app.tencent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.HashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

public class WxgzhUtils {

	private static Log logger = LogFactory.getLog(WxgzhUtils.class);

	/**
	 * Joins the access token and openid in getAccess_token's result; WxgzhAuthtication splits on
	 * it and reads index 1 as the openid.
	 */
	public static final String TOKEN_OPENID_SPLIT = "token_openid_split";

	/**
	 * 获取access_token和openid
	 */
	public static String getAccess_token(String appid, String secret, String code) {
		if (null == appid || appid.trim().isEmpty()) {
			logger.info("WxgzhUtils error ::: appid is null !");
			return null;
		}
		if (null == secret || secret.trim().isEmpty()) {
			logger.info("WxgzhUtils error ::: secret is null !");
			return null;
		}
		if (null == code || code.trim().isEmpty()) {
			logger.info("WxgzhUtils error ::: code is null !");
			return null;
		}
		logger.info("get access_token from Wxgzh ");
		StringBuilder access_token_url = new StringBuilder(
				System.getProperty("wxgzh.host", "https://api.weixin.qq.com") + "/sns/oauth2/access_token?appid=");
		access_token_url.append(appid).append("&secret=").append(secret).append("&code=").append(code)
				.append("&grant_type=authorization_code");
		// The secret is masked before the URL is logged.
		logger.info("Wxgzh access_token_url : " + access_token_url.toString().replace(secret, "******"));
		HashMap<String, String> map = null;
		try {
			String data = HttpClientUtils.get(access_token_url.toString());
			logger.info("Wxgzh access_token_url response received");
			// Any exception from the request or from parsing is logged and leaves map null, which
			// becomes a null return.
			map = JSON.parseObject(data, new TypeReference<HashMap<String, String>>() {
			});
		} catch (Exception e) {
			logger.error(e);
		}
		if (map == null) {
			return null;
		}
		if (map.get("errcode") == null) {
			// For a reply with access_token "t" and openid "o" the result is
			// "ttoken_openid_splito"; a missing key puts the text "null" in its place.
			return map.get("access_token") + TOKEN_OPENID_SPLIT + map.get("openid");
		}
		logger.error(map.get("errmsg"));
		return null;
	}

	/**
	 * 获取用户信息
	 */
	public static HashMap<String, String> getUserInfo(String access_token, String openid) {
		if (null == openid || openid.trim().isEmpty()) {
			logger.info("WxgzhUtils error ::: openid is null !");
			return null;
		}
		if (null == access_token || access_token.trim().isEmpty()) {
			logger.info("WxgzhUtils error ::: access_token is null !");
			return null;
		}
		StringBuilder getUserInfo_url = new StringBuilder(
				System.getProperty("wxgzh.host", "https://api.weixin.qq.com") + "/sns/userinfo?access_token=");
		getUserInfo_url.append(access_token).append("&openid=").append(openid).append("&lang=zh_CN");
		// The access token is masked in the logged URL.
		logger.info("WxgzhUtils getuserinfo_url : " + getUserInfo_url.toString().replace(access_token, "******"));
		HashMap<String, String> map = null;
		try {
			String data = HttpClientUtils.get(getUserInfo_url.toString());
			map = JSON.parseObject(data, new TypeReference<HashMap<String, String>>() {
			});
			logger.info("WxgzhUtils getuserinfo_url response: " + data);
		} catch (Exception e) {
			logger.error(e);
		}
		if (map == null) {
			return null;
		}
		// On success the whole reply map is returned, and callers pick the fields they need.
		if (map.get("errcode") == null) {
			return map;
		}
		logger.error(map.get("errmsg"));
		return null;
	}
}
