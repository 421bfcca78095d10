/*
 * Supplies the current request's account ID, and a cache key timeout read from the
 * formModel.cacheKeyTimeout system property.
 */
package kd.bos.dataentity.resource.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {
	
	
	/**
	 * 默认超时时间
	 */
	private static final int DEFAULT_KEY_TIMEOUT = 36000;
	private static final String DEFAULT_TIMEOUT_KEY = "formModel.cacheKeyTimeout";


	/**
	 * 当前用户的帐套ID
	 */
	public static String getAcctId() {		
		return RequestContext.get().getAccountId();
	}

	public static int getPageCacheKeyTimeout() {
		
		// An unset or non-integer value falls back to 36000; for example, "abc" fails to parse and
		// yields the default.
		String s = System.getProperty(DEFAULT_TIMEOUT_KEY);
		if (s != null) {
			try {
				return Integer.parseInt(s);
			} catch (Throwable e) {
				return DEFAULT_KEY_TIMEOUT;
			}
		}
		return DEFAULT_KEY_TIMEOUT;
	}
}
