/*
 * Creates login sessions for an account and user, records login and forced-logout events in the
 * tenant log database, and keeps one current session id per cluster, account, user and client in
 * CacheLoginData. Each createNewSession overload builds a SessionInfo from the user map and
 * account, writes a login row through addLoginLog, then hands off to getLastSessionId.
 * getLastSessionId creates the session and looks for an earlier session cached under the same key.
 * Unless the terminalLimit system property is true, it ends that earlier session. It then replaces
 * the cached id and runs the configured after-login handlers. Exit messages for ended sessions are
 * cached by session id so they can be read back later.
 */
package kd.bos.login.utils;

import kd.bos.util.StringUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContextCreator;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.instance.Instance;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.after.LoginAfterBase;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionManager;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.RevProxyUtil;

public class SessionUtils {

	private static Log logger = LogFactory.getLog(SessionUtils.class);

	/**
	 * 创建session
	 * 
	 * @param request
	 * @param response
	 * @param currentCenter
	 *            帐套
	 * @param lang
	 * @param IP
	 * @param mpUser
	 *            用户信息
	 * @return sessionId
	 */
	public static String createNewSession(HttpServletRequest request, HttpServletResponse response,
			Account currentCenter, Lang lang, String IP, Map<String, String> mpUser, LoginClientEnum clientEnum) {
		// Takes the default timeout from SessionDAO.getSessionTimeout(); the next overload then
		// sets copyToClient to true.
		return createNewSession(request, response, currentCenter, lang, IP, mpUser, clientEnum,
				SessionDAO.getSessionTimeout());
	}

	public static String createNewSession(HttpServletRequest request, HttpServletResponse response,
			Account currentCenter, Lang lang, String IP, Map<String, String> mpUser, LoginClientEnum clientEnum,
			int timeOut) {
		return createNewSession(request, response, currentCenter, lang, IP, mpUser, clientEnum, timeOut, true);
	}

	/**
	 * 创建session
	 * 
	 * @param request
	 * @param response
	 * @param currentCenter
	 * @param lang
	 * @param IP
	 * @param mpUser
	 * @param clientEnum
	 * @param timeOut
	 * @param copyToClient
	 *            是否需要复制到cookie
	 * @return
	 */
	public static String createNewSession(HttpServletRequest request, HttpServletResponse response,
			Account currentCenter, Lang lang, String IP, Map<String, String> mpUser, LoginClientEnum clientEnum,
			int timeOut, boolean copyToClient) {
		String sessionString = null;
		SessionInfo si = new SessionInfo();
		si.setTenantId(currentCenter.getTenantId());
		// The user map is read by fixed keys: forgid, fid, ftruename, fopenid, userType and fuid;
		// a key the map lacks leaves that field null.
		si.setOrgId(mpUser.get("forgid"));
		si.setUserId(mpUser.get("fid"));
		si.setUserName(mpUser.get("ftruename"));
		si.setUserOpenId(mpUser.get("fopenid"));
		si.setUserType(mpUser.get("userType"));
		si.setLoginIP(IP);
		si.setLanguage(lang.toString());
		si.setUid(mpUser.get("fuid"));
		// 设置终端类型
		si.setClient(getClientString(clientEnum));
		// 添加用户被启用的帐套代码
		si.setAccountId(currentCenter.getAccountId());
		// A new formatter is made on each call, and the login time is the current time in the JVM
		// default time zone, to the second.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 设置日期格式
		si.setLoginTime(df.format(new Date()));

		// The login row (flag 1) is written before the session exists; addLoginLog catches its own
		// failures, so a logging error never stops the session from being created.
		addLoginLog(currentCenter, mpUser.get("fid"), mpUser.get("forgid"), "1", clientEnum, IP);
		return getLastSessionId(request, response, clientEnum, si, timeOut, copyToClient);
	}

	// 添加日志
	private static void addLoginLog(Account currentCenter, String userid, String orgid, String flag,
			LoginClientEnum clientEnum, String ip) {
		// Writes one t_log_app header row and one t_log_app_l detail row on the tenant's
		// log-routed database; flag 1 labels the event a login and flag 0 a forced logout.
		Connection conn = null;
		PreparedStatement stmt = null;
		PreparedStatement stmt_l = null;
		try {
			Properties dataBaseProperties = AccountUtils.getTenantDBInfoByRoutekey(currentCenter, "log");
			// With no log database settings or no connection, the event is only reported to the
			// logger and nothing is written.
			if (dataBaseProperties == null) {
				logger.error("无法获取租户数据库连接!");
				return;
			}
			conn = MCDBUtil.getConnection(dataBaseProperties);
			if (null == conn) {
				logger.error("无法获取租户数据库连接!");
				return;
			}
			String log_sql = "INSERT INTO t_log_app (FID, FUSERID, FBIZAPPID, FBIZOBJID, FORGID, FOPTIME, FCLIENTTYPE, FCLIENTIP, FARCHIVETIME) VALUES (?,?,?,?,?,?,?,?,?)";
			String log_l_sql = "INSERT INTO t_log_app_l (FPKID, FID, FLOCALEID, FOPNAME, FOPDESCRIPTION, FCLIENTNAME) VALUES (?,?,?,?,?,?)";

			// Auto-commit is off so that the header and detail rows commit together at the end, or
			// are both rolled back in the catch block.
			conn.setAutoCommit(false);
			stmt = conn.prepareStatement(log_sql); // t_log_app
			int index = 1;
			Date now = new Date();
			Timestamp sqlDate = new Timestamp(now.getTime());
			String clientType = "";
			// clientType is the lowercased enum name, or empty when no client is given.
			if (null != clientEnum && StringUtils.isNotEmpty(clientEnum.name())) {
				clientType = clientEnum.name().toLowerCase();
			}
			// 主键id
			String id = userid + now.getTime();
			// The key joins the user id and the current milliseconds: user 42 at 1700000000000
			// gives 421700000000000.
			stmt.setString(index++, id);
			// 用户
			stmt.setString(index++, userid);
			// appid
			stmt.setString(index++, "83bfebc8000037ac");
			// obj
			stmt.setString(index++, "bos_user");
			// orgid
			stmt.setString(index++, orgid);
			// optime
			stmt.setTimestamp(index++, sqlDate);
			// clienttype
			stmt.setString(index++, clientType);
			// ip
			stmt.setString(index++, ip);
			// archivetime
			stmt.setTimestamp(index++, null);
			stmt.execute();

			index = 1;
			stmt_l = conn.prepareStatement(log_l_sql);
			// id
			stmt_l.setString(index++, id + 1);
			// The detail row's own key, set just above, appends the character 1 to the header id
			// (421700000000000 becomes 4217000000000001); this column links the detail row back to
			// the header.
			stmt_l.setString(index++, id);
			// locale
			stmt_l.setString(index++, "zh_CN");
			// name, description
			if (flag.equals("1")) {
				stmt_l.setString(index++, "登录");
				stmt_l.setString(index++, "登录成功");
			} else if (flag.equals("0")) {
				stmt_l.setString(index++, "踢出用户");
				stmt_l.setString(index++, "踢出用户成功");
			}
			// clientname
			stmt_l.setString(index++, "");
			stmt_l.execute();
			conn.commit();
		} catch (Exception e) {
			// Failures are logged and rolled back but not rethrown, so the caller carries on with
			// the login or logout either way.
			logger.error("登录日志写入失败", e);
			try {
				if (conn != null) {
					conn.rollback();
				}
			} catch (SQLException e1) {
				logger.error(e1);
			}
		} finally {
			SQLUtils.cleanup(stmt, conn);
			SQLUtils.cleanup(stmt_l, conn);
		}
	}

	/**
	 * Creates the session, then keeps one live session per user, account and client on this
	 * cluster, using the cache key from getCachkeyByClient.
	 */
	private static String getLastSessionId(HttpServletRequest request, HttpServletResponse response,
			LoginClientEnum clientEnum, SessionInfo si, int timeOut, boolean copyToClient) {
		/*
		 * 创建新session
		 */
		String sessionString = null;
		// Without a response the session is created from the SessionInfo alone; otherwise
		// SessionManager also gets the request, the response and the copyToClient flag.
		if (response == null) {
			sessionString = SessionManager.newSession(si);
		} else {
			sessionString = SessionManager.newSession(request, response, si, copyToClient);
		}
		// 根据 client* 返回不同的用户session
		String cacheKey = getCachkeyByClient(si.getUserId(), si.getAccountId(), clientEnum);
		// This lookup must come before the setAttribute below, or it would find the session just
		// created instead of the earlier one.
		String sessionId = CacheLoginData.getAttribute(getSessionKeyType(), cacheKey);
		if (sessionId != null) {
			// getIsNoNeed is true only when login.session.terminalLimit is set to true; in that
			// case the earlier session is kept and only the mutex release below runs.
			boolean isNoNeed = getIsNoNeed();
			if (!isNoNeed) {
				// 如果不等于空表示此用户已经在同一个客户端登录过了，我们需要将原用户强制下线
				Account currentCenter = AccountUtils.getCorrectAccount(si.getAccountId(), si.getTenantId());
				// 记录下线日志
				addLoginLog(currentCenter, si.getUserId(), si.getOrgId(), "0", clientEnum, si.getLoginIP());
				// 删除session
				SessionManager.removeSession(sessionId);
				// The message holds the current time and the new login IP. It is stored under the
				// old session id, where getLoginExitMessageBySessionId can find it.
				String notifyMessage = String.format(
						"您的账户已于%s 在机器%s登录，您已被迫下线。\n若非本人操作，你的登录密码可能泄露，请及时修改。 ",
						DateUtils.getDateTime(), si.getLoginIP());
				// 设置用户被踢消息
				setLoginExitMessageBySessionId(sessionId, notifyMessage);
			}
			// Runs whenever an earlier session was cached, even if that session was kept. The new
			// session is bound to the current thread before the release call, and any Exception or
			// Error is logged so the login still completes.
			try {
				// 设置全局session到当前线程
				RequestContextCreator.createForOnlySesssion(sessionString, si, clientEnum.toString());
				// 释放网络互斥锁
				DispatchServiceHelper.invokeBOSService("DataMutexService", "releaseByReLogin");
			} catch (Exception e) {
				logger.error("网络互斥锁释放失败", e);
			} catch (Error er) {
				logger.error("网络互斥锁释放失败", er);
			}
		}
		// The new session id replaces any earlier one under the same key, with the given timeout.
		CacheLoginData.setAttribute(getSessionKeyType(), cacheKey, sessionString, timeOut);
		// run登录后的处理类
		String loginAfterClasses = System.getProperty("login.after.handle.classes");
		if (StringUtils.isNotEmpty(loginAfterClasses)) {
			String[] classes = loginAfterClasses.split(",");
			for (String loginClass : classes) {
				try {
					LoginAfterBase loginHandler = (LoginAfterBase) Class.forName(loginClass.trim()).newInstance();
					loginHandler.handling(request, si);
				} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
					logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
				}
			}
		}
		return sessionString;
	}

	/**
	 * Boolean.valueOf gives true only for the text true, ignoring case, and an unset property
	 * gives false, so by default an earlier session on the same client is ended.
	 */
	public static boolean getIsNoNeed() {
		boolean isNONeed = false;
		try {
			isNONeed = Boolean.valueOf(System.getProperty("login.session.terminalLimit"));
		} catch (Exception e) {
		}
		return isNONeed;
	}

	private static String getSessionKeyType() {
		return "";
	}

	/**
	 * Returns null when the client or user is missing. Otherwise it joins cluster name, account
	 * id, user id and the client's toString text, so cluster c1, account 100, user 42 and client
	 * WEB give c1100_42_WEB.
	 */
	private static String getCachkeyByClient(String userId, String accountId, LoginClientEnum clientEnum) {
		String sessionId = null;
		if (clientEnum != null && userId != null) {
			sessionId = (Instance.getClusterName() + accountId + "_" + userId + "_" + clientEnum);
		}
		return sessionId;
	}

	/**
	 * 创建session
	 * 
	 * @param request
	 * @param response
	 * @param currentCenter
	 *            帐套
	 * @param lang
	 * @param IP
	 * @param mpUser
	 *            用户信息
	 * @param appLoginInfo
	 *            第三方登录信息
	 * @return sessionId
	 */
	public static String createNewSession(HttpServletRequest request, HttpServletResponse response,
			Account currentCenter, Lang lang, String IP, Map<String, String> mpUser, Map<String, String> appLoginInfo,
			LoginClientEnum clientEnum) {
		// Takes the default timeout from SessionDAO.getSessionTimeout().
		return createNewSession(request, response, currentCenter, lang, IP, mpUser, appLoginInfo, clientEnum,
				SessionDAO.getSessionTimeout());
	}

	public static String createNewSession(HttpServletRequest request, HttpServletResponse response,
			Account currentCenter, Lang lang, String IP, Map<String, String> mpUser, Map<String, String> appLoginInfo,
			LoginClientEnum clientEnum, int timeOut) {
		// Builds the same SessionInfo as the overload without appLoginInfo and adds two
		// third-party app fields; this path always copies the session to the client.
		SessionInfo si = new SessionInfo();
		si.setTenantId(currentCenter.getTenantId());
		si.setOrgId(mpUser.get("forgid"));
		si.setUserId(mpUser.get("fid"));
		si.setUserName(mpUser.get("ftruename"));
		si.setUserOpenId(mpUser.get("fopenid"));
		si.setUserType(mpUser.get("userType"));
		si.setLoginIP(IP);
		si.setLanguage(lang.toString());
		// 设置终端
		si.setClient(getClientString(clientEnum));
		// 保存用户全局id
		si.setUid(mpUser.get("fuid"));
		// 添加用户被启用的帐套代码
		si.setAccountId(currentCenter.getAccountId());
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 设置日期格式
		si.setLoginTime(df.format(new Date()));
		// 云之家第三方登录信息
		si.setYzjAppId(appLoginInfo.get("yzjAppId"));
		si.setYzjAppTicket(appLoginInfo.get("yzjAppTicket"));
		addLoginLog(currentCenter, mpUser.get("fid"), mpUser.get("forgid"), "1", clientEnum, IP);
		return getLastSessionId(request, response, clientEnum, si, timeOut, true);
	}

	/**
	 * 验证cookie中的session是否合法
	 * @param request
	 * @param globalSessionId
	 * @return
	 */
	public static boolean verifyCookieSession(HttpServletRequest request, String globalSessionId) {
		// An empty session id is rejected, and a request that carries no tenant code is accepted
		// without reading the session.
		if(StringUtils.isEmpty(globalSessionId)) {
			return false;
		}
		String reqTenantNo = RevProxyUtil.getTenantCode(request);
		if (!StringUtils.isEmpty(reqTenantNo)) {
			// With a tenant code, the session is valid only if its stored tenantId matches that
			// code, ignoring case, so ABC and abc match.
			SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);// 根据sessionID获取session信息
			String sessionTenantId = sessionDAO.getAttribute("tenantId");
			return reqTenantNo.equalsIgnoreCase(sessionTenantId);
		}
		return true;
	}

	/**
	 * Compares the client's toString text, ignoring case: api and mobile map to themselves, and
	 * null or any other client gives web.
	 */
	private static String getClientString(LoginClientEnum clientEnum) {
		String returnString = "web";
		if (clientEnum != null) {
			if (clientEnum.toString().equalsIgnoreCase("api")) {
				returnString = "api";
			}
			if (clientEnum.toString().equalsIgnoreCase("mobile")) {
				returnString = "mobile";
			}
		}
		return returnString;
	}

	/**
	 * 
	 * @param userId
	 * @param accountId
	 * @param clientEnum
	 * @return{globalSessionId}
	 */
	public static String[] getGlobalSessionByUserId(String userId, String accountId, LoginClientEnum clientEnum) {
		// Reads the id that getLastSessionId stores under the same key; the one-element array
		// holds null when nothing is cached.
		String cacheKey = getCachkeyByClient(userId, accountId, clientEnum);
		String sessionId = CacheLoginData.getAttribute(getSessionKeyType(), cacheKey);
		return new String[] { sessionId };
	}

	/**
	 * 保存退出信息
	 * 
	 * @param sessionId
	 * @param notifyMessage
	 */
	public static void setLoginExitMessageBySessionId(String sessionId, String notifyMessage) {
		setLoginExitMessageBySessionId(sessionId, notifyMessage, SessionDAO.getSessionTimeout());
	}

	public static void setLoginExitMessageBySessionId(String sessionId, String notifyMessage, int timeOut) {
		// Uses the same cache type and key derivation as getLoginExitMessageBySessionId, so that
		// getter returns the message written here until the timeout passes.
		CacheLoginData.setAttribute("", LoginUtils.getExistsCachkey(sessionId), notifyMessage, timeOut);
	}

	public static String getLoginExitMessageBySessionId(String sessionId) {
		return CacheLoginData.getAttribute("", LoginUtils.getExistsCachkey(sessionId));
	}
}
