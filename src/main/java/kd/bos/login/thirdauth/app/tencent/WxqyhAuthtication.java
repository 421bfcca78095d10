/*
 * Authenticates WeChat Work logins, both web (apptype "wxqyh") and mini-program ("wxqyhxcx"), and
 * returns the user's mobile number as the login identity. appAuthtication requires the code,
 * corpid and agentid request parameters. It reads the matching corp secret from t_bas_wxqyh in the
 * tenant database of currentCenter and exchanges it for an access token through WxqyhUtils. The
 * call matching the apptype turns the code into a WeChat Work user id, and that user's details
 * must report errcode "0" and carry a mobile. A failed step returns a result with succeed false,
 * often with an error message set.
 */
package kd.bos.login.thirdauth.app.tencent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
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
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.ThirdAppAuthtication;
import kd.bos.login.thirdauth.app.UserType;
import kd.bos.login.utils.LoginUtils;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

public class WxqyhAuthtication extends ThirdAppAuthtication{

	private static Log logger = LogFactory.getLog(WxqyhAuthtication.class);

	@Override
	public boolean isNeedHandle(HttpServletRequest request,Account currentCenter) {
		String app_type =  request.getParameter("apptype");
		if (StringUtils.isEmpty(app_type)) {
            return false;
        }
		// The comparison ignores case, so "WXQYH" is also claimed.
		if(app_type.equalsIgnoreCase("wxqyh") || app_type.equalsIgnoreCase("wxqyhxcx"))
			return true;
		else
			return false;
	}

	@Override
	public AppAuthResult appAuthtication(HttpServletRequest request,Account currentCenter) {
		AppAuthResult result = new AppAuthResult();
        result.setSucceed(false);

        String app_type =  request.getParameter("apptype");
        if (StringUtils.isEmpty(app_type)) {
            return result;
        }

        String code = request.getParameter("code");
        if (StringUtils.isEmpty(code)) {
            return result;
        }

        String corpId = request.getParameter("corpid");
        if (StringUtils.isEmpty(corpId)) {
        	logger.error("wxqyh login: not corpId !");
        	return result;
    	}

        String agentId = request.getParameter("agentid");
        if (StringUtils.isEmpty(agentId)) {
        	logger.error("wxqyh login: not agentId !");
        	return result;
    	}

        logger.info("wxqyh："+"corpId is " + corpId);
        logger.info("wxqyh："+"agentId is " + agentId);

        // The secret is looked up per corp and agent, so each agent configured in t_bas_wxqyh can
        // use its own secret.
        String corpSecret = getCorpSecret(corpId, agentId, currentCenter);
        logger.info("wxqyh："+"corpSecret is " + (StringUtils.isEmpty(corpSecret) ? "empty" : "found"));
		if(StringUtils.isEmpty(corpSecret)){
			logger.error("wxqyh login: corpSecret is null !");
			return result;
		}

		// 用corpSecret获取access_token
        String access_token = WxqyhUtils.getAccess_token(corpId, corpSecret);
        if (StringUtils.isEmpty(access_token)) {
        	logger.info("wxqyh："+"access_token is null !");
        	result.setErrorMessage("wxqyh："+"access_token is null !");
        	return result;
    	}
        logger.info("wxqyh: access_token is obtained");

        logger.info("wxqyh: code is : " + code);

        String userId = null;

        // If apptype is neither value, userId stays null and the check below fails the login.
        if(app_type.equalsIgnoreCase("wxqyh")){
        	userId = WxqyhUtils.getUserId(access_token,code);
		}else if(app_type.equalsIgnoreCase("wxqyhxcx")){
			userId = WxqyhUtils.getUserIdByMicroWx(access_token,code);
		}
        if (StringUtils.isEmpty(userId)) {
        	logger.info("wxqyh："+"userId is null !");
        	result.setErrorMessage("userId is null !");
        	return result;
    	}

        HashMap<String,String> userMap = WxqyhUtils.getUserInfo(access_token, userId);
        if(null == userMap){
        	logger.info("wxqyh："+"get user info is error");
        	result.setErrorMessage("wxqyh："+"get user info is error");
        	return result;
        }

        // The user info reply is accepted only when errcode is the text "0".
        if(!userMap.get("errcode").equals("0")){
        	logger.info("wxqyh："+"get user info is error "+userMap.get("errmsg"));
        	result.setErrorMessage("wxqyh："+"get user info is error, "+userMap.get("errmsg"));
        	return result;
        }

        // Only the mobile number serves as the identity, so a user without one cannot log in here.
        if (StringUtils.isEmpty(userMap.get("mobile"))) {
        	logger.info("wxqyh："+"user mobile is null ! "+userMap.get("errmsg"));
        	result.setErrorMessage("wxqyh："+"user mobile is null !");
        	return result;
    	}

        result.setSucceed(true);
        result.setUserFlag(userMap.get("mobile"));
        result.setUserType(UserType.MOBILE_PHONE);
		return result;
	}

	/**
	 * 获取corpSecret
	 */
	private String getCorpSecret(String corpId, String agentId,Account currentCenter) {
		// This lookup runs before the try block, so its configNotFound exception reaches the
		// caller without being rewrapped by the catch clauses below.
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentCenter);
		if (dataBaseProperties == null) {
			logger.error("无法获取租户数据库连接!");
			throw new KDException(BosErrorCode.configNotFound, new Object[]{"无法获取租户数据库连接!"});
		}
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = MCDBUtil.getConnection(dataBaseProperties);

			// Only the first matching row is read; no row yields null, which appAuthtication
			// treats as a failed login.
			String sql = "select fcorpsecret from t_bas_wxqyh where fcorpid = ? and fagentid = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, corpId);
			pstmt.setString(2, agentId);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				// Returning from inside try still runs the finally block, which releases the
				// result set, statement and connection.
				return rs.getString("fcorpsecret");
			}else
				return null;
		}catch (ClassNotFoundException e) {
			logger.error(e);
			throw new KDException(e,BosErrorCode.cannotLoadBeanClass, new Object[]{"无法加载DBDriver。"});
		} catch (SQLException e) {
			logger.error(e);
			// The message joins a fixed hint and the stack trace text with LoginUtils.SPLIT_SIGN,
			// and the original exception is passed as the cause.
			throw new KDException(e,BosErrorCode.sQLConnection,
            new Object[] { "数据库配置或表结构不正确，请联系系统管理员!" + LoginUtils.SPLIT_SIGN + ExceptionUtils.getExceptionStackTraceMessage(e) });
		} catch (Exception e) {
			logger.error(e);
			throw new KDException(e,BosErrorCode.sQLConnection,
            new Object[] { "数据库配置或表结构不正确，请联系系统管理员!" + LoginUtils.SPLIT_SIGN + ExceptionUtils.getExceptionStackTraceMessage(e) });
		} finally {
			SQLUtils.cleanup(rs, pstmt, conn);
		}
	}

}
