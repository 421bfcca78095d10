/*
 * Authenticates a login that arrives with apptype=dd and a temporary code. isNeedHandle decides
 * whether the request belongs here. appAuthtication then exchanges the request's appkey and
 * appsecret for an access token and turns the code into a DingTalk user id. It fetches that user's
 * record and, when a mobile number is present, reports success with the mobile as user flag. Each
 * missing input or failed remote step returns the preset failed result, most of them with an error
 * message.
 */
package kd.bos.login.thirdauth.app.dingding;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.ThirdAppAuthtication;
import kd.bos.login.thirdauth.app.UserType;
import kd.bos.util.StringUtils;

public class DDAuthtication extends ThirdAppAuthtication {
	private static Log logger = LogFactory.getLog(DDAuthtication.class);

	@Override
	public boolean isNeedHandle(HttpServletRequest request,
			@SuppressWarnings("unused") Account currentCenter) {
		// The apptype match ignores case, so dd, DD and Dd are all accepted; a present code is
		// also required.
		String app_type = request.getParameter("apptype");
		String code = request.getParameter("code");
		return !StringUtils.isEmpty(app_type)
				&& app_type.equalsIgnoreCase("dd")
				&& !StringUtils.isEmpty(code);
	}

	@Override
	public AppAuthResult appAuthtication(HttpServletRequest request,
			@SuppressWarnings("unused") Account currentCenter) {

		AppAuthResult result = new AppAuthResult();
		// Starts as failed so that every early return reports failure without setting it again.
		result.setSucceed(false);

		String app_type = request.getParameter("apptype");

		// Only emptiness is checked here; the dd match itself is made in isNeedHandle.
		if (StringUtils.isEmpty(app_type)) {
			return result;
		}
		String code = request.getParameter("code");

		if (StringUtils.isEmpty(code)) {
			return result;
		}

		String appkey = request.getParameter("appkey");
		String appsecret = request.getParameter("appsecret");
		if (StringUtils.isEmpty(appkey)) {
			logger.error("dd login: appkey is blank !");
			return result;
		}
		if (StringUtils.isEmpty(appsecret)) {
			logger.error("dd login: appsecret is blank !");
			return result;
		}
		// DDUtils hands back a stored token for the same appkey and appsecret while it is still
		// fresh, so most logins skip the token request.
		String access_token = DDUtils.getAccess_token(appkey, appsecret);

		if (StringUtils.isEmpty(access_token)) {
			logger.info("dd：access_token is null !");
			result.setErrorMessage("dd：access_token is null !");
			return result;
		}

		logger.info("dd: access_token obtained");
		logger.info("dd: code is : " + code);
		String userId = DDUtils.getUserId(access_token, code);
		if (StringUtils.isEmpty(userId)) {
			logger.info("wxqyh：userId is null !");
			result.setErrorMessage("userId is null !");
			return result;
		}

		HashMap<String, String> userMap = DDUtils.getUserInfo(access_token,
				userId);
		if (null == userMap) {
			logger.info("dd：an error occurred while getting userInfo");
			result.setErrorMessage("dd：an error occurred while getting userInfo");
			return result;
		} else {
			if (!userMap.get("errcode").equals("0")) {
				logger.info("dd：an error occurred while getting userInfo "
						+ userMap.get("errmsg"));
				result.setErrorMessage("dd：an error occurred while getting userInfo, "
						+ userMap.get("errmsg"));
				return result;
			} else {
				// The mobile number is the only identifier passed on, so a user without one cannot
				// be matched and fails here.
				if (StringUtils.isEmpty(userMap.get("mobile"))) {
					logger.info("dd：user mobile is null ! "
							+ userMap.get("errmsg"));
					result.setErrorMessage("dd：user mobile is null !");
					return result;
				}
			}
		}

		// Sets the flag, identifier and type together so callers find a mobile number whenever
		// isSucceed is true.
		result.setSucceed(true);
		result.setUserFlag(userMap.get("mobile"));
		result.setUserType(UserType.MOBILE_PHONE);

		return result;
	}
}
