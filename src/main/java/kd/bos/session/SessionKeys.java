package kd.bos.session;

/**
 * Names of the cookie that carries the global session id.
 */
public class SessionKeys {

	private static final String GLOBAL_COOKIE_SESSIONKEY = "KERPSESSIONID";

	/**
	 * One cookie per tenant alias, so sessions of several tenants can live in one browser; without
	 * an alias it is the plain cookie.
	 */
	public static String getGlobalCookieSessionkey(String tenantAlias) {
		if (tenantAlias == null || tenantAlias.isEmpty()) {
			return GLOBAL_COOKIE_SESSIONKEY;
		}
		return GLOBAL_COOKIE_SESSIONKEY + "_" + tenantAlias;
	}

	public static String getOldGlobalCookieSessionkey() {
		return GLOBAL_COOKIE_SESSIONKEY;
	}
}
