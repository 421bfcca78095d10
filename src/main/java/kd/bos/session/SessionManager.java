/*
 * Creates, removes, edits and copies sessions through SessionDAO objects from SessionDAOFactory,
 * and writes the matching session id cookies. Creation follows one sequence: make an id, call
 * initSessionId with a tenant-based identity, setAttributes with the info map, then expireAfter
 * with a timeout in seconds. The request/response overloads add two cookies, one under a
 * tenant-specific name and one under a fixed legacy name, and the request/response removeSession
 * clears both. Most newSession overloads funnel into newSession(Map, int), the only method that
 * records LastId.
 */
package kd.bos.session;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.SessionIdUtils;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;

public class SessionManager {
	
	 /**
	  * Overwritten with each id that newSession(Map, int) makes. All threads share it, so it holds
	  * only the most recent id from any caller.
	  */
	 public static String LastId="";
	
	private static final String SESSION_ACCOUNT_SPLITSTR = "@@@";
	/**
	 * 新建session
	 * @param sessionInfo 变量
	 */
	public static String newSession(HttpServletRequest request, HttpServletResponse response, Map<String, String> sessionInfo) {
		return newSession(request, response, sessionInfo, true);
	}
	
	/**
	 * 新建session
	 * @param sessionInfo 变量
	 * @param needCopyToClient 是否需要返回sessionid到浏览器客户端
	 */
	public static String newSession(HttpServletRequest request, HttpServletResponse response, Map<String, String> sessionInfo, boolean needCopyToClient) {
		String globalSessionId=newSession(sessionInfo);
		
		// The tenant alias from the request picks the cookie name, so sessions of different
		// tenants use different cookies.
		String tenantAlias = RevProxyUtil.getTenantCode(request);
		if (needCopyToClient){
			// No max age is set, so the browser drops the cookie when it closes. Path / sends it
			// with every request to this host.
			Cookie cookie=new Cookie(SessionKeys.getGlobalCookieSessionkey(tenantAlias), globalSessionId);
	    	cookie.setSecure(false);
	    	cookie.setPath("/");
	    	//针对ie8 p3p cookie策略异常问题
		    response.setHeader("P3P", "CP=CAO PSA OUR");
			response.addCookie(cookie);
			
			// The second cookie, under the legacy name, carries the same id.
			Cookie newCookie = new Cookie(SessionKeys.getOldGlobalCookieSessionkey(), globalSessionId);
			newCookie.setSecure(false);
			newCookie.setPath("/");
			// 针对 ie8 p3p cookie 策略异常问题
			response.setHeader("P3P", "CP=CAO PSA OUR");
			response.addCookie(newCookie);
		}
		
		return globalSessionId;
	}
	
	public static String newSession(Map<String, String> sessionInfo) {
		return newSession(sessionInfo, SessionDAO.getSessionTimeout());
	}

	public static String newSession(Map<String, String> sessionInfo, int timeout) {
		// The DAO is created for the new id before anything is stored under it.
		String globalSessionId = StringUtils.randomWord(128);
		
		SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
		// A missing tenantId or accountId key is concatenated as the text null.
		sessionDAO.initSessionId(sessionInfo.get("tenantId") + SESSION_ACCOUNT_SPLITSTR + sessionInfo.get("accountId"));
		sessionDAO.setAttributes(sessionInfo);
		sessionDAO.expireAfter(timeout);
		
		SessionManager.LastId=globalSessionId;
		return globalSessionId;
	}
	
	public static String newSession(HttpServletRequest request, HttpServletResponse response, SessionInfo sessionInfo, boolean needCopyToClient) {
		return newSession(request, response, sessionInfo.toMap(), needCopyToClient);
	}
	
	public static String newSession(SessionInfo sessionInfo) {
		return newSession(sessionInfo.toMap());
	}
	
	/**
	 * Unlike newSession(Map, int), this gets its id from SessionIdUtils.newSessionId, uses
	 * tenantId alone as the identity, stores no accountId and leaves LastId unchanged.
	 */
	public static String newSession(String orgId, String tenantId, String userId, String userName, String userOpenID, String IP) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		Map<String, String> sessionInfo = new HashMap<>();
		sessionInfo.put("orgId", orgId);
		sessionInfo.put("tenantId", tenantId);
		sessionInfo.put("userId", userId);
		sessionInfo.put("userName", userName);
		sessionInfo.put("userOpenId", userOpenID);
		// Formatted as yyyy-MM-dd HH:mm:ss in the server's default time zone.
		sessionInfo.put("loginTime", df.format(new Date()));
		sessionInfo.put("loginIP", IP);
		
		String globalSessionId = SessionIdUtils.newSessionId();
		
		SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
		sessionDAO.initSessionId(tenantId);
		sessionDAO.setAttributes(sessionInfo);
		sessionDAO.expireAfter(SessionDAO.getSessionTimeout());
		
		return globalSessionId;
	}

	/**
	 * 移除session
	 */
	public static String removeSession(HttpServletRequest request, HttpServletResponse response, String globalSessionId) {
		// The store entry is removed first; the cookies below are then expired.
		SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
		sessionDAO.remove();
		
		String tenantAlias = RevProxyUtil.getTenantCode(request);
		Cookie cookie = new Cookie(SessionKeys.getGlobalCookieSessionkey(tenantAlias), null);
		cookie.setSecure(false);
		cookie.setPath("/");
		// Max age 0 with the same name and path / tells the browser to delete the cookie; a cookie
		// set under another path would stay.
		cookie.setMaxAge(0);
		response.addCookie(cookie);
		
		Cookie newCookie = new Cookie(SessionKeys.getOldGlobalCookieSessionkey(), null);
		newCookie.setSecure(false);
		newCookie.setPath("/");
		newCookie.setMaxAge(0);
		response.addCookie(newCookie);
		// Returns the id passed in, whether or not a session existed for it.
		return globalSessionId;
	}
	
	/**
	 * Only the store entry is removed; browser cookies stay as they are.
	 */
	public static void removeSession(String globalSessionId) {
		SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
		sessionDAO.remove();
	}
	
	/**
	 * 新建临时
	 */
	public static String newSession(String tenantId, String accountId, String userId, int timeout) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		Map<String, String> sessionInfo = new HashMap<>();
		sessionInfo.put("accountId", accountId);
		sessionInfo.put("tenantId", tenantId);
		sessionInfo.put("userId", userId);
		sessionInfo.put("loginTime", df.format(new Date()));
		
		return newSession(sessionInfo, timeout);
	}

	/**
	 * 设置组织
	 */
	@Deprecated
	public static void editOrgSession(String orgId){
		Map<String,String> sessionInfo = new HashMap<String,String>();
		sessionInfo.put("orgId", orgId);
		
		// Applies to the session that SessionDAOFactory.get returns; nothing happens when it
		// returns null.
		SessionDAO sessionDAO = SessionDAOFactory.get();
		if(sessionDAO != null){
			sessionDAO.setAttributes(sessionInfo);
		}
		
	}
	/**
	 * 设置登录组织
	 */
	public static void editLoginOrgSession(String orgCode){
		Map<String,String> sessionInfo = new HashMap<String,String>();
		sessionInfo.put("loginOrg", orgCode);
		
		// Writes only loginOrg, leaving the other attributes as they were.
		SessionDAO sessionDAO = SessionDAOFactory.get();
		if(sessionDAO != null){
			sessionDAO.setAttributes(sessionInfo);
		}
		
	}

	/**
	 * 复制session到浏览器cookie
	 */
	public static void copySession(HttpServletRequest request, HttpServletResponse response, String globalSessionId) {
		String tenantAlias = RevProxyUtil.getTenantCode(request);
		
		Cookie cookie = new Cookie(SessionKeys.getGlobalCookieSessionkey(tenantAlias), globalSessionId);
		cookie.setSecure(false);
		cookie.setPath("/");
		// 针对 ie8 p3p cookie 策略异常问题
		response.setHeader("P3P", "CP=CAO PSA OUR");
		response.addCookie(cookie);
		
		// The second cookie name here is the literal KERPSESSIONID.
		Cookie newCookie = new Cookie("KERPSESSIONID", globalSessionId);
		newCookie.setSecure(false);
		newCookie.setPath("/");
		// 针对 ie8 p3p cookie 策略异常问题
		response.setHeader("P3P", "CP=CAO PSA OUR");
		response.addCookie(newCookie);
	}
	
	/**
	 * 复制session
	 */
	public static String copySession(SessionInfo sessionInfo, int timeout) {
		String globalSessionId = SessionIdUtils.newSessionId();
		
		SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
		sessionDAO.initSessionId(sessionInfo.getTenantId() + SESSION_ACCOUNT_SPLITSTR + sessionInfo.getAccountId());
		sessionDAO.setAttributes(sessionInfo.toMap());
		sessionDAO.expireAfter(timeout);
		return globalSessionId;
	}
	
	public static void editSessionValue(String sessionId, String key, String value) {
		Map<String, String> sessionInfo = new HashMap<String,String>();
		sessionInfo.put(key, value);
		
		// Writes one attribute to the named session and skips the write when the factory returns
		// null.
		SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
		if (sessionDAO != null) {
			sessionDAO.setAttributes(sessionInfo);
		}

	}
}
