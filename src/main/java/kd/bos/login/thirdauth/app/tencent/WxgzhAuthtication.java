/*
 * Authenticates a login coming back from a WeChat official-account OAuth redirect and turns its
 * code into the user's phone number. isNeedHandle claims the request when the first "_split_"
 * segment of the state parameter is "wxgzh". appAuthtication then gets an openid, either from the
 * login cache keyed by code or by exchanging the code through WxgzhUtils with the appid and secret
 * carried in state. It maps the openid to a user id through t_bas_immapping in the tenant
 * database, and that user's phone becomes the result. An openid with no mapping is cached under
 * the code so WxgzhLoginAfter can bind it to the user of the session that follows.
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
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.ThirdAppAuthtication;
import kd.bos.login.thirdauth.app.UserType;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;

public class WxgzhAuthtication extends ThirdAppAuthtication{
	
	private static Log logger = LogFactory.getLog(WxgzhAuthtication.class);
	
	/**
	 * Separator between state segments: with state "wxgzh_split_a1_split_s1" the segments are the
	 * type "wxgzh", the appid "a1" and the secret "s1". String.split reads it as a regex, which
	 * here matches literally.
	 */
	public static final String SPLIT = "_split_";

	/**
	 * Cache region shared with WxgzhLoginAfter, which reads the openid stored here under the same
	 * OAuth code.
	 */
	private static final String WXGZHLOGIN = "wxgzhlogin";
	
	@Override
	public boolean isNeedHandle(HttpServletRequest request,Account currentCenter) {
		String state = request.getParameter("state");
		if (StringUtils.isEmpty(state)) {
            return false;
        }
		// Only the first segment decides whether this handler claims the request; appAuthtication
		// reads the later segments.
		String app_type = state.split(SPLIT)[0];
		
		if(!StringUtils.isBlank(state)){
			logger.info("wxgzh login request received.");
		}
		if (StringUtils.isEmpty(app_type)) {
            return false;
        }
		return app_type.equalsIgnoreCase("wxgzh");
	}

	@Override
	public AppAuthResult appAuthtication(HttpServletRequest request,Account currentCenter) {
		AppAuthResult result = new AppAuthResult();
        result.setSucceed(false);

        String state = request.getParameter("state");
        String app_type = state.split(SPLIT)[0];
        if (StringUtils.isEmpty(app_type)) {
            return result;
        }
        
        String code = request.getParameter("code");
        if (StringUtils.isEmpty(code)) {
            logger.error("wxgzh login: code is blank !");
            return result;
        }
        
        // 从缓存取出openid
        String openid = CacheLoginData.getAttribute(WXGZHLOGIN, code);
        // An openid is cached only when an earlier pass found no mapping for it (see setAttribute
        // below), and reusing it keeps the code from being sent to the token endpoint again.
        if (StringUtils.isEmpty(openid)) {
        	// 从state中取出appid和secret
        	String appid = state.split(SPLIT)[1];
            String secret = state.split(SPLIT)[2];
            
            if (StringUtils.isEmpty(appid)) {
            	logger.error("wxgzh login: appid is blank !");
            	return result;
        	}
            
            if (StringUtils.isEmpty(secret)) {
            	logger.error("wxgzh login: secret is blank !");
            	return result;
            }
            
            // 先拿access_token和openid
            String tokenAndOpenid = WxgzhUtils.getAccess_token(appid,secret,code);
            if (StringUtils.isEmpty(tokenAndOpenid)) {
            	logger.info("wxgzh："+"tokenAndOpenid is null !");
            	result.setErrorMessage("wxgzh："+"tokenAndOpenid is null !");
            	return result;
        	}
            // getAccess_token returns the token and openid joined by TOKEN_OPENID_SPLIT, so index
            // 1 is the openid; the token itself is not kept.
            openid = tokenAndOpenid.split(WxgzhUtils.TOKEN_OPENID_SPLIT)[1];
        }
        
        logger.info("wxgzh: openid is : " + openid);
    	
    	// 获取账套信息
        String accountIdParameter = request.getParameter("accountId");
        String tenantNo = RevProxyUtil.getTenantCode(request);
        // The account comes from the request's accountId parameter and the reverse-proxy tenant
        // code, not from currentCenter.
        Account currentAccount = AccountUtils.getCorrectAccount(accountIdParameter, tenantNo);
        
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String uid = null;
        
        String phone = null;
        try {
        	logger.info("@开始用户与租户的对应关系验证。");
        	Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
			if (dataBaseProperties == null) {
				logger.error("无法获取租户数据库连接!");
				throw new KDException(BosErrorCode.configNotFound, new Object[]{"无法获取租户数据库连接!"});
			}
            
            conn = MCDBUtil.getConnection(dataBaseProperties);
            // 在mapping表中查对应关系
			String sql = "SELECT fuserid from t_bas_immapping WHERE fopenid = ?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, openid);
			rs = stmt.executeQuery();
		    
		    // Starts empty so that both "no row" and "null column" fall into the unmapped branch
		    // below.
		    uid = "";
		    if (rs.next()) {
		    	uid = rs.getString(1);
		    }
		    
		    // 无对应关系,缓存openid后返回未认证结果
		    if(StringUtils.isEmpty(uid)){
		    	logger.info("wxgzh:"+"uid is null");
		    	// The return still runs the finally block, so the connection is released; the
		    	// openid is cached with a lifetime argument of 3600 for WxgzhLoginAfter to pick
		    	// up.
		    	CacheLoginData.setAttribute(WXGZHLOGIN, code, openid, 3600);
		    	return result;
		    }
            
		    // The first result set and statement are closed before the variables are reused,
		    // because the finally block only cleans up what they point to last.
		    rs.close();
		    stmt.close();
		    sql = "SELECT fphone from t_sec_user where fid= ?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, uid);
			rs = stmt.executeQuery();
		    
			if (rs.next()) {
				phone = rs.getString(1);
		    }
        }catch (ClassNotFoundException e) {
			logger.error("ClassNotFoundException", e);
			throw new KDException(BosErrorCode.cannotLoadBeanClass, new Object[] { "无法加载DBDriver。" });
		} catch (SQLException e) {
			logger.error("SQLException", e);
			throw new KDException(BosErrorCode.sQLConnection, new Object[] { ExceptionUtils.getExceptionStackTraceMessage(e) });
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new KDException(BosErrorCode.sQLConnection, new Object[] { ExceptionUtils.getExceptionStackTraceMessage(e) });
		} finally {
			SQLUtils.cleanup(rs, stmt, conn);
		}
		logger.info("wxgzh:user's phone number:" + phone);
		// A mapped user without a phone still fails, because the result identifies users only by
		// mobile number.
		if (StringUtils.isEmpty(phone)) {
			return result;
		}
		result.setSucceed(true);
		result.setUserFlag(phone);
		result.setUserType(UserType.MOBILE_PHONE);
		return result;
	}
}
