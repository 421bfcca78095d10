/*
 * Carries out light-app login: turns a ticket into a user identity, finds the tenant account,
 * loads the ERP user, runs the configured verifier chain, then creates a mobile session and
 * redirects. Without a tenant number the account is found by the identity's eid; otherwise it is
 * found by the accountId parameter and the tenant number. A missing account, an unsynced user, a
 * failing verifier or a thrown error each end in a browser alert rather than an exception. The
 * session is created with a second map holding the app id and ticket.
 */
package kd.bos.login.yunzhijia.lightapp.impl;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.user.LoginUserService;
import kd.bos.util.HttpUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.URLUtils;
import kd.bos.login.verfiy.BaseVerifier;
import kd.bos.login.verfiy.VerifyEnum;
import kd.bos.login.verfiy.VerifyResult;
import kd.bos.login.yunzhijia.LightAppLogin;
import kd.bos.login.yunzhijia.YunzhijiaAppContext;
import kd.bos.login.yunzhijia.lightapp.YunzhijiaTicketService;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

public class YunzhijiaLightAppLoginImpl implements LightAppLogin {
	private Log logger = LogFactory.getLog(YunzhijiaLightAppLoginImpl.class);
	private static final String LOGIN_VERIFY = "login_verfiers";
	private static final String LOGIN_ADDR = "/login.do";
	private static final String ACCOUNT_ID = "accountId";

	/**
	 * Never throws. The outcome is a redirect, an alert, or no response at all when the ticket
	 * yields no context.
	 */
	@Override
	public void lightAppLogin(HttpServletRequest request, HttpServletResponse response, String reqTenantNo,
			String appId, String ticket) {
		try {
			// The language is resolved up front because it is passed into the new session.
			Lang lang = LoginLangUtils.getLoginLanguage(request);

			YunzhijiaAppContext appCtx = YunzhijiaTicketService.getContextByTicket(ticket, appId);
			// A null context returns without writing anything to the response.
			if (appCtx == null)
				return;
			Account currentCenter = null;
			String accountIdParameter = request.getParameter(ACCOUNT_ID);
			// In this branch the accountId parameter is ignored and only the gateway's eid picks
			// the account.
			if (StringUtils.isEmpty(reqTenantNo))
				currentCenter = AccountUtils.getAccountByEid(appCtx.getEid());
			else {
				currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, reqTenantNo);
			}
			if (currentCenter != null) {

				// The ERP user is looked up by the open id from the ticket context, not from a
				// request parameter.
				Map<String, String> user = LoginUserService.getErpUserInfo(currentCenter, appCtx.getOpenid());
				if ("1".equalsIgnoreCase(user.get("success"))) {

					String allVerifies = System.getProperty(LOGIN_VERIFY);
					// An empty property skips verification entirely and goes straight to session
					// creation.
					if (!org.apache.commons.lang.StringUtils.isEmpty(allVerifies)) {

						Map<Object, String> systemParameters = new HashMap<>();
						systemParameters.put(VerifyEnum.DB_DRIVER, user.get("db_driver"));
						systemParameters.put(VerifyEnum.DB_URL, user.get("db_url"));
						systemParameters.put(VerifyEnum.E_ID, user.get("feid"));
						systemParameters.put(VerifyEnum.USER_ID, user.get("fid"));
						systemParameters.put(VerifyEnum.OPEN_ID, user.get("fopenid"));
						systemParameters.put(VerifyEnum.ORGNIZATION_ID, user.get("forgid"));
						systemParameters.put(VerifyEnum.USER_TYPE, user.get("userType"));
						systemParameters.put(VerifyEnum.TRUE_NAME, user.get("ftruename"));
						systemParameters.put(VerifyEnum.PHONE, user.get("fphone"));
						String appNumber = request.getParameter("appNumber");
						// APP_ID comes from the appNumber parameter, not the appId argument.
						systemParameters.put(VerifyEnum.APP_ID, appNumber);
						logger.info("appNumber=" + appNumber);
						boolean isSuccess = false;
						String errorMessage = "";
						logger.info("LOGIN_VERIFY=" + allVerifies);
						String[] verifiers = allVerifies.split(",");
						for (String verify : verifiers) {
							// The verifier is loaded outside the inner try. A load or cast failure
							// therefore goes to the outer catch, which shows the tenant hint
							// alert.
							BaseVerifier verifier = (BaseVerifier) Class.forName(verify).newInstance();
							// Only the verify call is guarded here. Its exceptions become the
							// generic system-error alert and end the chain.
							try {
								VerifyResult result = verifier.verify(systemParameters, request.getParameterMap(),
										currentCenter);
								isSuccess = result.isSucceed();
								errorMessage = result.getErrorMessage();
								if (!isSuccess) {
									break;
								}
							} catch (Exception e) {
								logger.error(e);
								isSuccess = false;
								errorMessage = "系统错误，请联系系统管理员！";
								break;
							}
						}
						if (isSuccess) {
							logger.info("verified result=" + isSuccess);

						} else {
							// A failing verifier returns before any session is created.
							HttpUtils.webAlert(response, errorMessage);
							return;
						}
					}
					// These keys carry the light-app id and ticket into createNewSession next to
					// the user record.
					Map<String, String> YzjAppInfo = new HashMap<String, String>();
					YzjAppInfo.put("yzjAppId", appId);
					YzjAppInfo.put("yzjAppTicket", ticket);

					String accountId = request.getParameter(ACCOUNT_ID);
					if (org.apache.commons.lang.StringUtils.isNotEmpty(accountId)) {
						// The session gets the account, language, client host, user record, app
						// info map and the MOBILE client type.
						SessionUtils.createNewSession(request, response, currentCenter, lang,
								NetAddressUtils.getRemoteHost(request), user, YzjAppInfo, LoginClientEnum.MOBILE);
					} else {
						SessionUtils.createNewSession(request, response, currentCenter, lang,
								NetAddressUtils.getRemoteHost(request), user, YzjAppInfo, LoginClientEnum.MOBILE);
					}

					// encodeRedirectURL may add the session id to the URL, as the servlet API does
					// when cookies are not in use.
					String redirectMe = URLUtils.buildRedirectUrl(request);
					String encodedUrl = response.encodeRedirectURL(response.encodeRedirectURL(redirectMe));
					this.logger.info("@@轻应用的登录后重定向URL:" + encodedUrl);

					// If the response is already committed, sendRedirect throws
					// IllegalStateException, which reaches the generic alert below.
					response.sendRedirect(encodedUrl);
				} else {
					// Reached when the ERP lookup does not report success "1"; the alert says the
					// account was not synced to the ERP tenant.
					String sMsg = "账号没有被同步到ERP租户中，请联系系统管理员进行账号同步。";
					HttpUtils.webAlert(response, sMsg);
				}
			} else {
				// Reached when no account matches the eid or the tenant number; the alert says the
				// workspace has no ERP tenant.
				String sMsg = "工作圈没有开通ERP租户，请在开通后再次登录。";
				HttpUtils.webAlert(response, sMsg);
			}
		} catch (KDException ex) {
			// A KDException shows its own message. Any other exception is logged and shows the
			// tenant hint plus a generic message.
			ex.getErrorCode();
			HttpUtils.webAlert(response, ex.getMessage());
		} catch (Exception e) {
			logger.error(e);
			String sMsg = "App验证错误:1)租户尚未开通云ERP。2)系统错误，请联系系统管理员！";
			HttpUtils.webAlert(response, sMsg);
		}
	}
}
