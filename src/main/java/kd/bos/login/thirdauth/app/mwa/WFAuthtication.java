/*
 * Authenticates mobile and light-app requests that carry a ticket. isNeedHandle picks the request,
 * then appAuthtication resolves the ticket through the ticket service into an app context and
 * returns a result keyed by user name.
 */
package kd.bos.login.thirdauth.app.mwa;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.ThirdAppAuthtication;
import kd.bos.login.thirdauth.app.UserType;
import kd.bos.util.StringUtils;
import kd.bos.login.yunzhijia.YunzhijiaAppContext;
import kd.bos.login.yunzhijia.lightapp.YunzhijiaTicketService;

public class WFAuthtication extends ThirdAppAuthtication {

	@Override
	public boolean isNeedHandle(HttpServletRequest request, Account currentCenter) {
		boolean isNeed = false;
		String ticket = request.getParameter("ticket");
		String appId = request.getParameter("client_id");
		String path = request.getServletPath();
		// The mobile.html check ignores case, but the lappEntrance.do check does not. A non-empty
		// ticket is required in every case.
		if ((path.toLowerCase().contains("/mobile.html") || path.contains("/qing/lappEntrance.do")
				|| !StringUtils.isEmpty(appId)) && !StringUtils.isEmpty(ticket)) {
			isNeed = true;
		}
		return isNeed;
	}

	@Override
	public AppAuthResult appAuthtication(HttpServletRequest request, Account currentCenter) {
		AppAuthResult result = new AppAuthResult();
		// Failed by default: a null context yields an unsuccessful result, not an error.
		result.setSucceed(false);
		try {
			String ticket = request.getParameter("ticket");
			String appId = request.getParameter("appid");
			// 根据ticket和appId获取云之家应用上下文
			YunzhijiaAppContext appCtx = YunzhijiaTicketService.getContextByTicket(ticket, appId);
			if (appCtx != null) {
				LoginLangUtils.getLoginLanguage(request);
				result.setSucceed(true);
				result.setUserFlag(appCtx.getUsername());
				result.setUserType(UserType.USER_NAME);
			}
		} catch (Exception e) {
			// Every failure, including one from the ticket lookup, becomes the same generic login
			// error, and the original cause is not kept.
			throw new KDException(LoginErrorCode.loginBizException, "登陆失败");
		}
		return result;
	}

}
