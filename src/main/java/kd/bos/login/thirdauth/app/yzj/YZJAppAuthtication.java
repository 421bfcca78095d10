/*
 * Lets a request from a mobile or light-app entry that carries a ticket log in by resolving the
 * ticket to an app context and using its openid as the identity. isNeedHandle decides whether this
 * handler applies; appAuthtication then does the lookup, and turns any failure other than a
 * KDException into a login business exception.
 */
package kd.bos.login.thirdauth.app.yzj;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.ThirdAppAuthtication;
import kd.bos.login.thirdauth.app.UserType;
import kd.bos.login.utils.LoginUtils;
import kd.bos.util.StringUtils;
import kd.bos.login.yunzhijia.YunzhijiaAppContext;
import kd.bos.login.yunzhijia.lightapp.YunzhijiaTicketService;

public class YZJAppAuthtication extends ThirdAppAuthtication {

	private static Log logger = LogFactory.getLog(YZJAppAuthtication.class);

	@Override
	public boolean isNeedHandle(HttpServletRequest request, Account currentCenter) {
		boolean isNeed = false;

		logger.info(String.format("%s's isNeedHandle is invoked.", "YZJAppAuthtication"));

		String ticket = request.getParameter("ticket");
		String path = request.getServletPath();
		String appId = LoginUtils.getAPPId(request);
		String token = request.getParameter("token");
		// /bos-mvc/mobile.html? 手机入口网址地址
		if (path.toLowerCase().contains("/mobile.html") || path.contains("/qing/lappEntrance.do")
				|| StringUtils.isNotEmpty(appId)) {
			if (!StringUtils.isEmpty(ticket)) {
				isNeed = true;
			}

		}
		return isNeed;
	}

	@Override
	public AppAuthResult appAuthtication(HttpServletRequest request, Account currentCenter) {
		AppAuthResult result = new AppAuthResult();
		result.setSucceed(false);
		logger.info(String.format("%s's appAuthtication is invoked.", "YZJAppAuthtication"));

		try {
			String ticket = request.getParameter("ticket");
			String path = request.getServletPath();
			String appId = LoginUtils.getAPPId(request);
			String loginLang = LoginLangUtils.getLoginLanguage(request).name();

			YunzhijiaAppContext appCtx = YunzhijiaTicketService.getContextByTicket(ticket, appId);
			// A null context leaves the result unsucceeded instead of throwing, so an unknown
			// ticket yields a plain failed result.
			if (appCtx != null) {
				result.setSucceed(true);
				result.setUserFlag(appCtx.getOpenid());
				result.setUserType(UserType.OPEN_ID);
			}

			return result;
		} catch (KDException ex) {
			throw ex;
		} catch (Exception e) {
			logger.error(e);
			String sMsg = "App验证错误:1)租户尚未开通云ERP。2)系统错误，请联系系统管理员！";
			throw new KDException(LoginErrorCode.loginBizException, new Object[] { sMsg });
		}
	}

}
