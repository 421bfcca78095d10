/*
 * Exchanges a light-app ticket for the user's identity with two HTTP calls to a gateway. The
 * gateway host and the default app id and secret come from system properties. getContextByTicket
 * may first replace that default id and secret with an app registered under the passed appId. It
 * then obtains an access token by posting the app id, secret and timestamp, and posts the app id
 * and ticket, with the token in the query string, to fetch the context fields. Both calls go
 * through one helper, which masks secrets in the log, requires errorCode 0 in the JSON reply and
 * returns its data member. getQRCodeURL builds a QR-connect address from the same properties.
 */
package kd.bos.login.yunzhijia.lightapp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.SHAUtils;
import kd.bos.util.StringUtils;
import kd.bos.login.yunzhijia.AppInfo;
import kd.bos.login.yunzhijia.YunzhijiaAppContext;
import kd.bos.login.yunzhijia.YzjAppSingleton;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

public class YunzhijiaTicketService {
	private static Log logger = LogFactory.getLog(YunzhijiaTicketService.class);

	public static YunzhijiaAppContext getContextByTicket(String ticket) throws Exception {
		return getContextByTicket(ticket, "");
	}

	public static YunzhijiaAppContext getContextByTicket(String ticket, String appId) throws Exception {
		YunzhijiaAppContext yunzhijiaAppContext = null;
		String sYunzhijiaHost = System.getProperty("YunZhiJiaAppHost");
		String sAppID = System.getProperty("YZJAppID");
		String sAppSecret = System.getProperty("YZJAppSecret");

		logger.info("@@获得系统参数当前的Appid= " + sAppID + ",而传入的参数appId= " + appId);
		// The override only applies when appId is non-empty and the registry knows it. An unknown
		// appId silently falls back to the property credentials.
		if (!StringUtils.isEmpty(appId)) {
			AppInfo app = YzjAppSingleton.getInstance().getAppInfo(appId);
			if (app != null) {
				sAppID = appId;
				sAppSecret = app.getSecret();
			}
		}
		logger.info("@@获得App结果为：" + sAppID);
		try {
			logger.info("@@开始获取云之家AccessTocken。");
			String token = getAccessToken(sYunzhijiaHost, sAppID, sAppSecret);
			// getAccessToken returns "" when the reply has no data, so this check also stops the
			// ticket call in that case.
			if (StringUtils.isNull(token) || StringUtils.isBlank(token)) {
				throw new RuntimeException("验证失败，无法获取用户AcessToken.");
			}
			logger.info("@@完成获取云之家AccessTocken。");
			// Example: host HOST and token TOKEN give
			// HOST/gateway/ticket/user/acquirecontext?accessToken=TOKEN.
			String url = new StringBuilder().append(sYunzhijiaHost).append("/gateway/ticket/user/acquirecontext")
					.append("?accessToken=").append(token).toString();
			Map<String, Object> bodyMap = new HashMap();
			bodyMap.put("appid", sAppID);
			bodyMap.put("ticket", ticket);

			Object obj = getYunzhijiaINfo(url, true, null, bodyMap);
			// The data member must be a JSON object. Any other kind throws ClassCastException
			// here, and the catch below rethrows it unwrapped.
			Map<String, String> result = (Map<String, String>) obj;
			// Null data gives a null context, which the light-app login treats as "stop without a
			// response".
			if (result != null) {
				Map<String, String> dataMap = result;
				yunzhijiaAppContext = new YunzhijiaAppContext();
				// Each value is cast to String, so a numeric value in the reply, such as a number
				// for uid, throws ClassCastException.
				yunzhijiaAppContext.setEid((String) dataMap.get("eid"));
				yunzhijiaAppContext.setOpenid((String) dataMap.get("openid"));
				yunzhijiaAppContext.setTid((String) dataMap.get("tid"));
				yunzhijiaAppContext.setUid((String) dataMap.get("uid"));
				yunzhijiaAppContext.setUsername((String) dataMap.get("username"));
			}
			return yunzhijiaAppContext;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Returns "" when the reply's data member is null, otherwise the value under accessToken,
	 * which may itself be null.
	 */
	private static String getAccessToken(String sYzjHost, String appId, String appSecret) throws Exception {
		String access_token = "";
		String version = "1.1";
		String nonce = String.valueOf(Math.random());
		String timestamp = String.valueOf(System.currentTimeMillis());

		SHAUtils.sha(new String[] { version, appId, timestamp, nonce, appSecret });

		Map<String, Object> bodyMap = new HashMap();
		bodyMap.put("appId", appId);
		bodyMap.put("secret", appSecret);
		bodyMap.put("timestamp", timestamp);
		bodyMap.put("scope", "app");

		Object obj = getYunzhijiaINfo(sYzjHost + "/gateway/oauth2/token/getAccessToken", true, null, bodyMap);

		Map<String, String> result = (Map<String, String>) obj;
		if (result != null)
			access_token = result.get("accessToken");
		return access_token;
	}

	/**
	 * header may be null. appJson selects postAppJson over the plain post. The result is the
	 * reply's data member, which may be null.
	 */
	private static Object getYunzhijiaINfo(String url, boolean appJson, Map<String, String> header,
			Map<String, Object> data) {
		// the query string carries the access token, so only the path is logged
		int queryStart = url.indexOf('?');
		String urlLog = queryStart >= 0 ? url.substring(0, queryStart) : url;
		try {
			String resp = "";
			// keep the app secret out of the log
			String dataLog = "";
			if (data != null) {
				// A copy is masked so that the caller's map, which is the one actually sent, keeps
				// the real secret.
				Map<String, Object> logData = new HashMap<String, Object>(data);
				if (logData.containsKey("secret")) {
					logData.put("secret", "******");
				}
				dataLog = logData.toString();
			}
			logger.info(String.format("获取云之家数据的URL请求= %s ,appJson=%s,参数为= %s,", new Object[] { urlLog, Boolean.valueOf(appJson),
					dataLog }));
			if (appJson) {
				resp = HttpClientUtils.postAppJson(url, header, data);
			} else {
				resp = HttpClientUtils.post(url, header, data);
			}
			// The regex masks token values in the reply: "accessToken":"abc" becomes
			// "accessToken":"******". A null reply is logged as "null".
			logger.info(String.format("云之家数据：%s", new Object[] { String.valueOf(resp)
					.replaceAll("(\"(?:accessToken|refreshToken)\"\\s*:\\s*\")[^\"]*", "$1******") }));
			if (StringUtils.isEmpty(resp)) {
				throw new KDException(LoginErrorCode.loginBizException,
						new Object[] { String.format("调用云之家失败,无有效数据。URL:%s，", new Object[] { urlLog }) });
			}
			Map<String, Object> objMap = (Map<String, Object>) JSONUtils.cast(resp, HashMap.class, true);
			// errorCode must be present and an Integer. A missing key (NullPointerException) or
			// another type (ClassCastException) is wrapped by the generic catch into a
			// KDException.
			if (0 != ((Integer) objMap.get("errorCode")).intValue()) {
				throw new KDException(LoginErrorCode.loginBizException,
						new Object[] { String.format("调用云之家数据失败,原因:%s", new Object[] { objMap.get("error") }) });
			}
			return objMap.get("data");

		} catch (KDException ex) {
			throw ex;
		} catch (Exception e) {
			logger.error(e);
			throw new KDException(e, LoginErrorCode.loginBizException,
					new Object[] { String.format("访问云之家失败：url=%s，erro=%s", new Object[] { urlLog, e.getMessage() }) });
		}
	}

	/**
	 * No request is made. The app id comes only from the property, never from the registry. An
	 * unset property is appended as the text "null", for example
	 * HOST/opencloud/openthird/qrconnet?appid=null.
	 */
	public static String getQRCodeURL() {
		StringBuilder sb = new StringBuilder();
		String sYunzhijiaHost = System.getProperty("YunZhiJiaAppHost");
		String sAppID = System.getProperty("YZJAppID");

		sb.append(sYunzhijiaHost);
		sb.append("/opencloud/openthird/qrconnet");
		sb.append("?appid=");
		sb.append(sAppID);

		return sb.toString();
	}
}
