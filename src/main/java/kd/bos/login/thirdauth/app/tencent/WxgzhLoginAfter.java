/*
 * Binds a WeChat official-account openid to the logged-in user after a successful login. handling
 * pulls the state and code values out of the query text of the redirect parameter. It looks up the
 * openid that WxgzhAuthtication cached under that code and then writes t_bas_immapping for the
 * session's user in the tenant database. An existing row for the user is updated, otherwise one is
 * inserted. Nothing is written when the redirect, state, code or cached openid is missing.
 */
package kd.bos.login.thirdauth.app.tencent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.after.LoginAfterBase;
import kd.bos.util.StringUtils;
import kd.bos.session.SessionInfo;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.RevProxyUtil;

public class WxgzhLoginAfter extends LoginAfterBase {

	private static Log logger = LogFactory.getLog(WxgzhLoginAfter.class);

	public static final String SPLIT = "_split_";

	/**
	 * Must match the region WxgzhAuthtication writes to, or the cached openid is never found.
	 */
	private static final String WXGZHLOGIN = "wxgzhlogin";

	@Override
	public void handling(HttpServletRequest request, SessionInfo sessionInfo) {
		String redirect = request.getParameter("redirect");
		logger.info("wxgzh loginAfter redirect:" + redirect);
		if (StringUtils.isEmpty(redirect)) {
			return;
		}
		if (!redirect.contains("state=")) {
			return;
		}
		// For redirect "/x?state=s1&code=c1", the substring from "state=" gives
		// "state=s1&code=c1", the cut at the first "&" leaves "state=s1", and the text after "="
		// is "s1"; the code is extracted the same way, giving "c1".
		String state = redirect.substring(redirect.indexOf("state="));
		// When the value is the last parameter there is no "&", and the rest of the string is
		// kept.
		if (state.indexOf("&") > 0) {
			state = state.substring(0, state.indexOf("&"));
		}
		state = state.substring(state.indexOf("=") + 1);
		if (StringUtils.isEmpty(state)) {
			logger.info("wxgzh loginAfter: state is blank !");
			return;
		}
		if (!redirect.contains("code=")) {
			return;
		}
		String code = redirect.substring(redirect.indexOf("code="));
		if (code.indexOf("&") > 0) {
			code = code.substring(0, code.indexOf("&"));
		}
		code = code.substring(code.indexOf("=") + 1);
		if (StringUtils.isEmpty(code)) {
			logger.error("wxgzh loginAfter: code is blank !");
			return;
		}
		String openid = CacheLoginData.getAttribute(WXGZHLOGIN, code);
		logger.info("wxgzh loginAfter: openid is : " + openid);
		// No cached openid, for instance because WxgzhAuthtication found a mapping or the entry
		// expired, leaves nothing to bind.
		if (StringUtils.isEmpty(openid)) {
			logger.error("wxgzh loginAfter: openid is blank !");
			return;
		}
		// 获取账套信息
		String accountIdParameter = sessionInfo.getAccountId();
		String tenantNo = RevProxyUtil.getTenantCode(request);
		Account currentAccount = AccountUtils.getCorrectAccount(accountIdParameter, tenantNo);

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			logger.info("@开始用户与租户的对应关系验证。");
			Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
			if (dataBaseProperties == null) {
				logger.error("无法获取租户数据库连接!");
				throw new KDException(BosErrorCode.configNotFound, new Object[] { "无法获取租户数据库连接!" });
			}
			String userId = sessionInfo.getUserId();
			conn = MCDBUtil.getConnection(dataBaseProperties);
			// 在mapping表中查对应关系
			String sql = "SELECT fid from t_bas_immapping WHERE fuserid = ?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, userId);
			rs = stmt.executeQuery();

			String mappingId = "";
			if (rs.next()) {
				mappingId = rs.getString(1);
			}
			// Closed before the statement variable is reassigned, because the finally block only
			// cleans up the last one.
			rs.close();
			stmt.close();
			// A row is inserted only when the user has none yet; otherwise the openid of the
			// user's existing rows is overwritten.
			if (mappingId == null || mappingId.trim().length() == 0) {
				logger.error("wxgzh loginAfter: insert immapping !");
				sql = "INSERT INTO t_bas_immapping (FIMTypeID, FOpenID ,FUserID) VALUES (?, ?,?)";
				stmt = conn.prepareStatement(sql);
			} else {
				logger.error("wxgzh loginAfter: update immapping !");
				sql = "UPDATE t_bas_immapping set FIMTypeID = ?,FOpenID=? where FUserID = ?";
				stmt = conn.prepareStatement(sql);
			}
			// Both statements take type, openid and user id at positions 1 to 3, so one set of
			// bindings serves the insert and the update; the type is always "1".
			stmt.setString(1, "1");
			stmt.setString(2, openid);
			stmt.setString(3, userId);
			// A count of zero is only logged, and handling returns normally either way.
			int update = stmt.executeUpdate();
			if (update > 0) {
				logger.error("wxgzh loginAfter: update immapping success!");
			} else {
				logger.error("wxgzh loginAfter: update immapping fail!");
			}
		} catch (ClassNotFoundException e) {
			logger.error("ClassNotFoundException", e);
			throw new KDException(BosErrorCode.cannotLoadBeanClass, new Object[] { "无法加载DBDriver。" });
		} catch (SQLException e) {
			logger.error("SQLException", e);
			throw new KDException(BosErrorCode.sQLConnection,
					new Object[] { ExceptionUtils.getExceptionStackTraceMessage(e) });
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new KDException(BosErrorCode.sQLConnection,
					new Object[] { ExceptionUtils.getExceptionStackTraceMessage(e) });
		} finally {
			SQLUtils.cleanup(rs, stmt, conn);
		}
	}
}
