/*
 * Contract for a third-party single sign-on flow. callTrdSSOLogin sends the browser to the
 * external login, and getTrdSSOAuth reads the returned authorization into a UserAuthResult. The
 * default getERPCallback builds the URL the external system calls back with tenant and sandbox
 * numbers.
 */
package kd.bos.login.thirdauth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.util.RevProxyUtil;

public interface ThirdSSOAuthHandler {

	/**
	 * 跳转登陆
	 * 
	 * @param httpRequest
	 *            HttpServletRequest
	 */
	void callTrdSSOLogin(HttpServletRequest httpRequest,
			HttpServletResponse response, String sopSiteCode);

	/**
	 * 获取登陆授权结果
	 * 
	 * @param httpRequest
	 *            HttpServletRequest
	 * @return UserAuthResult
	 */
	UserAuthResult getTrdSSOAuth(HttpServletRequest httpRequest,HttpServletResponse response);
	
	/**
	 * ERP授权完系统的回调地址
	 */
	public static final String KEY_CALLBACK_ACTION = "auth/callbackTrdSSO.do";
	
	public static final String KEY_CALLBACK_TENANT = "tenantNo";
	
	public static final String KEY_CALLBACK_SANDBOX = "sandboxNo";

	/**
	 * 获取ERP回调方法
	 * 
	 * @param servletRequest
	 * @param tenantNo
	 * @param sandboxNo
	 * @return 回调地址
	 */
	default String getERPCallback(HttpServletRequest servletRequest,
			String tenantNo ,String sandboxNo) {
		// The callback is anchored at the request's context path as resolved by RevProxyUtil.
		String site = RevProxyUtil.getURLContextPath(servletRequest);
		
		return String.format("%s%s?%s=%s&%s=%s", site,
				KEY_CALLBACK_ACTION, KEY_CALLBACK_TENANT, tenantNo,KEY_CALLBACK_SANDBOX,sandboxNo);
	}
}
