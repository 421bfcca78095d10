/*
 * Issues, checks and refreshes tokens for third-party API apps, keeping each token in the login
 * cache as a two-way pair: token to appKey and appKey to token, both written with the
 * getTokenTimeout lifetime. getAppToken matches appId and the encrypted secret against the
 * account's app list, clears any earlier pair, then writes a new UUID pair.
 * checkAppTokenValidation and touchAppToken read the token entry and rewrite both entries to
 * extend them. A separate per-account cache type maps an accessToken to its appToken, so a session
 * can find and refresh its app token from the global session id.
 */
package kd.bos.login.utils;

import kd.bos.util.StringUtils;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.instance.Instance;
import kd.bos.login.CacheLoginData;
import kd.bos.login.actions.LoginAction;
import kd.bos.login.thirdapps.AppsService;
import kd.bos.login.thirdapps.Open3rdapps;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.EncryptUtils;

/**
 * 第三方API应用的Token处理，
 * 1. 生成Token（包括两者的存贮关系）：先用appId，appSecuret检索出第三方应用，然后缓存，得到appToken。再缓存一个关联关系appToken到appKey,appKey结构为（集群名_accountId_appNumber）
 * 2. 检查Token：检查appToken是否合法：1. 不为空 2,存在appToken到appKey的缓存关系，
 * 3. 触摸Token（即刷新超时时间）
 * 
 *
 */
public class ThirdAPIAPPUtils {

	/**
	 * Configuration key read by getTokenTimeout.
	 */
	static String APP_TOKEN_TIMEOUT_KEY = "apptoken.timeout";

	/**
	 * 2 * 60 * 60 = 7200, used when the configuration key is not set.
	 */
	static int DEFAULT_TIMEOUT = 2 * 60 * 60;

	/**
	 * Lifetime given to every cache entry written here, except the revocation writes in
	 * getAppToken, which use 0.
	 */
	public static int getTokenTimeout() {
		return ConfigurationUtil.getInteger(APP_TOKEN_TIMEOUT_KEY, DEFAULT_TIMEOUT);
	}

	private static List<Open3rdapps> getAll3rdApps(Account currentCenter, String language) {
		return AppsService.getAll3rdApps(currentCenter, language);
	}

	/**
	 * 验证appId与appSecuret对应的syspwd
	 * 
	 * @param currentCenter
	 * @param language
	 * @param appId
	 * @param appSecuret
	 * @return appToken
	 */
	public static String getAppToken(Account currentCenter, String language, String appId, String appSecuret) {

		String appToken = "";// 表示无
		// The doubled negation rejects a null or empty appId or appSecuret before any app lookup.
		if (!StringUtils.isNotEmpty(appId) || !StringUtils.isNotEmpty(appSecuret))// 不合法
			throw new KDException(LoginErrorCode.loginBizException, "第三方appId或appSecuret不能为空!");

		List<Open3rdapps> allList = getAll3rdApps(currentCenter, language);
		Open3rdapps open3rdapps = null;
		// Picks the first app whose number equals appId and whose stored syspwd equals the
		// encrypted appSecuret, so the secret is compared in the same encrypted form getSyspwd
		// holds.
		for (Open3rdapps apps : allList) {
			if (appId.equals(apps.getNumber()) && EncryptUtils.encryptPSW(appSecuret).equals(apps.getSyspwd())) {
				open3rdapps = apps;
				break;
			}
		}
		if (open3rdapps != null) {// 生成appToken
			// appKey for this app, e.g. cluster "c1", account "100", app "A01" gives "c1_100_A01".
			String content = getCachkeyByAppId(open3rdapps.getNumber(), currentCenter.getAccountId());

			// The appKey entry and the earlier token's entry are overwritten with an empty value and
			// timeout 0 before the new pair is written. This is skipped when SessionUtils.getIsNoNeed() is true.
			if (StringUtils.isNotEmpty(content) && !SessionUtils.getIsNoNeed()) {// 如已存在，则先撤销
				String oldToken = CacheLoginData.getAttribute(getAppTokenKeyType(), content);
				if (StringUtils.isNotEmpty(oldToken)) {
					CacheLoginData.setAttribute(getAppTokenKeyType(), oldToken, "", 0);
				}
				CacheLoginData.setAttribute(getAppTokenKeyType(), content, "", 0);
			}
			// A fresh random UUID is issued on every successful call, even when a token for the
			// same app already existed.
			appToken = UUID.randomUUID().toString();
			// 缓存appToken与appKey的双向关系
			setCacheValue(currentCenter, appToken, content);
			// The reverse entry lets the next getAppToken call for the same app find and clear
			// this token.
			setCacheValue(currentCenter, content, appToken);
		} else {// 不正确的第三方appId或appSecuret
			throw new KDException(LoginErrorCode.loginBizException, "不正确的第三方appId或appSecuret!");
		}
		return appToken;
	}

	/**
	 * @param currentCenter
	 * @param appToken
	 * @param open3rdapps
	 */
	private static void setCacheValue(Account currentCenter, String appToken, Open3rdapps open3rdapps) {
		// Builds the appKey from the app's number and the account id, then writes it under
		// appToken.
		String content = getCachkeyByAppId(open3rdapps.getNumber(), currentCenter.getAccountId());
		setCacheValue(currentCenter, appToken, content);
	}

	/**
	 * @param currentCenter
	 * @param appToken
	 * @param content
	 */
	private static void setCacheValue(Account currentCenter, String appToken, String content) {
		// Callers swap the arguments to write the reverse entry, so both directions share one key
		// type and one timeout.
		CacheLoginData.setAttribute(getAppTokenKeyType(), appToken, content, getTokenTimeout());
	}

	/**
	 * Cache key type shared by the token-to-appKey and appKey-to-token entries.
	 */
	public static String getAppTokenKeyType() {
		return "";
	}

	/**
	 * 用appNumer生成appToken的缓存key，结构为"集群名"+"_"+"accountId"+"_"+"appNumber"
	 * 
	 * @param appNumer
	 * @param accountId
	 * @return
	 */
	public static String getCachkeyByAppId(String appNumer, String accountId) {
		String appToken = null;
		// Returns null if either part is empty.
		if (StringUtils.isNotEmpty(appNumer) && StringUtils.isNotEmpty(accountId)) {
			appToken = Instance.getClusterName() + "_" + accountId + "_" + appNumer;
		}
		return appToken;
	}

	/**
	 * 验证正确的星空，语言，appToken，同时更新appToken
	 * 
	 * @param currentCenter 星空
	 * @param language      语言
	 * @param appToken      appToken
	 */
	public static boolean checkAppTokenValidation(Account currentCenter, String language, String appToken) {
		boolean isOk = false;
		// Any null argument gives false without reading the cache; language is not otherwise used.
		if (appToken != null && currentCenter != null && language != null) {

			String cachContent = CacheLoginData.getAttribute(getAppTokenKeyType(), appToken);

			if (cachContent != null) { // 并验证合法性,即缓存内容 集群_accountId_appNumber 是否以 集群_当前accountID_ 开头
				// The trailing underscore keeps account "10" from accepting "c1_100_A01", since
				// "c1_10_" is not a prefix of it.
				String accountPrefix = Instance.getClusterName() + "_" + currentCenter.getAccountId() + "_";
				if (cachContent.startsWith(accountPrefix)) {
					isOk = true;
					// A passing check resets both entries to the full timeout, so a token in
					// steady use does not expire.
					setCacheValue(currentCenter, appToken, cachContent);
					setCacheValue(currentCenter, cachContent, appToken);
				}
			}
		}
		return isOk;
	}

	/**
	 * 设置accessToken和appToken缓存
	 * 
	 * @param accessToken
	 * @param appToken
	 */
	public static void setAccessAndAppTokenCach(Account currentCenter, String accessToken, String appToken) {
		// Stored under a per-account key type, accountId + "_AC_Token", with the appToken as value
		// and the same timeout.
		CacheLoginData.setAttribute(getAccessTokenKeyType(currentCenter.getAccountId()), accessToken, appToken,
				getTokenTimeout());
	}

	private static String getAccessTokenKeyType(String accountId) {
		return accountId + "_" + "AC_Token";
	}

	/**
	 * 根据accessToken得到应用Token
	 * 
	 * @param acessToken
	 * @return
	 */
	public static String getAppTokenByAccessToken(Account currentCenter, String acessToken) {
		String appToken = null;
		// Returns null when either argument is null or no mapping is cached.
		if (acessToken != null && currentCenter != null) {
			appToken = CacheLoginData.getAttribute(getAccessTokenKeyType(currentCenter.getAccountId()), acessToken);
		}
		return appToken;
	}

	/**
	 * 刷新超时期限。
	 * 
	 * @param currentCenter
	 * @param appToken
	 */
	public static void touchAppToken(Account currentCenter, String appToken) {
		if (appToken != null && currentCenter != null) {
			// Unlike checkAppTokenValidation, no account-prefix check is made before both entries
			// are rewritten.
			String cachContent = CacheLoginData.getAttribute(getAppTokenKeyType(), appToken);
			setCacheValue(currentCenter, appToken, cachContent);
			setCacheValue(currentCenter, cachContent, appToken);
		}
	}

	/**
	 * 通过accessToken找到appToken并刷新其超时期限。
	 * 
	 * @param currentCenter
	 * @param accessToken
	 */
	private static void touchAppTokenByAccessToken(Account currentCenter, String accessToken) {
		// Does nothing when the access token has no cached appToken.
		String appToken = getAppTokenByAccessToken(currentCenter, accessToken);
		if (appToken != null)
			touchAppToken(currentCenter, appToken);
	}

	public static void touchAppTokenByAccessToken(SessionDAO sessionDAO, Map<String, String> sessionInfo,
			String globalSessionId) {
		String tenantId = "";
		String accountIdParameter = "";
		// With no DAO given, the DAO and the listed attributes are loaded by globalSessionId;
		// otherwise the caller's sessionInfo is used as is.
		if (sessionDAO == null) {
			sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
			sessionInfo = sessionDAO.getAttributesAsMap(new String[] {
					"tenantId", "sandboxId", "language", "userId", "userName", "userOpenId", "orgId", "userType",
					"yzjAppId", "yzjAppTicket", "accountId", "uid", "loginOrg" });
		}
		if (sessionInfo != null && sessionInfo.size() > 0) {
			String userId = sessionInfo.get("userId");
			// A session without userId refreshes nothing.
			if (userId != null) {
				tenantId = sessionInfo.get("tenantId");
				accountIdParameter = sessionInfo.get("accountId");
				// The account is resolved from the session's accountId and default-resolved
				// tenant.
				tenantId = LoginAction.getDefaultTenant(tenantId);

				Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);
				// The global session id serves as the accessToken key in the per-account mapping.
				touchAppTokenByAccessToken(currentCenter, globalSessionId);
			}
		}
	}

}
