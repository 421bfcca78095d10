/*
 * Carries out private-cloud light-app login. It selects the account from the accountId request
 * parameter and tenant number, resolves the ticket to a Yunzhijia context, and looks up the ERP
 * user from the context's mobile value. When a user is found, it opens a mobile-client session
 * that records the app id and ticket, then redirects. A missing user, a KDException and any other
 * error each end in a browser alert through HttpUtils.webAlert instead of a thrown exception.
 */
package kd.bos.login.yzjprivate.lightapp.impl;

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
import kd.bos.login.utils.ValidationUtils;
import kd.bos.login.yunzhijia.LightAppLogin;
import kd.bos.login.yzjprivate.lightapp.AppContext;
import kd.bos.login.yzjprivate.lightapp.YunzhijiaPcdTicketService;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.NetAddressUtils;

public class YzjpcdLightAppLoginImpl implements LightAppLogin {

    private static Log logger = LogFactory.getLog(YzjpcdLightAppLoginImpl.class);

    @Override
    public void lightAppLogin(HttpServletRequest request, HttpServletResponse response,
        String reqTenantNo, String appId, String ticket) {
        try {

            // 获取请求语言
            Lang lang = LoginLangUtils.getLoginLanguage(request);
            // 扫码传入需要调用的登录中心信息。
            String accountIdParameter = request.getParameter("accountId");
            // 获取登录中心信息。
            Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, reqTenantNo);
            //通过ticket获取APPCtx
            AppContext appCtx = YunzhijiaPcdTicketService.getContextByTicket(currentCenter.getTenantId(), appId, ticket);
            // A null context ends the request without a session, redirect or alert.
            if(appCtx ==null) {
                return;
            }
            currentCenter.getTenantId();

            Map<String, String> user = null;
            String mobileNo = appCtx.getMobile();
            // The mobile value chooses the lookup. If it passes isPhone, the user is found by
            // phone; otherwise the same string is used as a user name.
            if(ValidationUtils.isPhone(mobileNo)) {
                user = LoginUserService.getErpUserInfoByPhone(currentCenter, mobileNo, lang.name());
            }else{
                user = LoginUserService.getErpUserInfoByUserName(currentCenter, mobileNo, lang.name());
            }
            // Both a null map and an empty map count as no synchronised ERP user and lead to the
            // alert branch.
            if (user != null && user.size() > 0) {
                // The Yunzhijia app id and ticket are passed to createNewSession together with the
                // user, so the session keeps them alongside the login.
                Map<String, String> YzjAppInfo = new HashMap<String, String>();
                YzjAppInfo.put("yzjAppId", appId);
                YzjAppInfo.put("yzjAppTicket", ticket);
                // 用户存在时根据用户创建新的登录会话。
                SessionUtils.createNewSession(request, response, currentCenter, lang,
                        NetAddressUtils.getRemoteHost(request), user, YzjAppInfo, LoginClientEnum.MOBILE);
                // The redirect URL is built and sent only after the session has been created.
                String redirectMe = URLUtils.buildRedirectUrl(request);
                redirectMe = response.encodeRedirectURL(response.encodeRedirectURL(redirectMe));
                logger.info("@@轻应用的登录后重定向URL:" + redirectMe);
                response.sendRedirect(redirectMe);
            } else {
                String sMsg = "账号没有被同步到ERP租户中，请联系系统管理员进行账号同步。";
                HttpUtils.webAlert(response, sMsg);
            }
        } catch (KDException ex) {
            ex.getErrorCode();
            // Messages from KDExceptions, including the wrapped login-failure message from the
            // ticket service, are shown to the user as they are.
            HttpUtils.webAlert(response, ex.getMessage());
        } catch (Exception e){
            // Other exceptions show the tenant hint and a generic message; the stack trace message is only logged.
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            // The fixed message lists two possible causes, tenant not provisioned or system error,
            // because the real exception is recorded only in the log.
            String sMsg = "App验证错误:1)租户尚未开通云ERP。2)系统错误，请联系系统管理员！";
            HttpUtils.webAlert(response, sMsg);
        }
    }
}
