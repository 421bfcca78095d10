/*
 * Completes a third-party single sign-on callback. It finds the tenant code from the tenantNo
 * parameter or, failing that, from the reverse proxy. It resolves the account and confirms the
 * account allows third-party sources. It then asks the SSO plugin bean named by the account to
 * authenticate the request and maps the result to an ERP user. A web session is created and the
 * browser is redirected, with failures written as JSON.
 */
package kd.bos.login.actions;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.tenant.AccountType;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.thirdauth.ThirdSSOAuthHandler;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.utils.BeanUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.util.StringUtils;
import kd.bos.login.utils.URLUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.RevProxyUtil;

public class ThirdSSOAction {

    private static Log logger = LogFactory.getLog(ThirdSSOAction.class);


    /**
     * These prefixes are compared against the lower-cased redirect to decide whether it is already
     * absolute.
     */
    final String HTTP = "http://";
    final String HTTPS = "https://";

    public void callbackTrdSSO(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Lang lang = LoginLangUtils.getLoginLanguage(request);
        String tenantNo = request.getParameter("tenantNo");
        if (StringUtils.isEmpty(tenantNo)) {
            tenantNo = RevProxyUtil.getTenantCode(request);
        }
        String sandBoxNo = request.getParameter("sandboxNo");
        if (StringUtils.isEmpty(sandBoxNo)) {
            sandBoxNo = "";
        }
        try {
            // Without a tenant code the method returns without writing any response.
            if (StringUtils.isEmpty(tenantNo))
                return;
            String accountIdParameter = request.getParameter("accountId");
            // 获取正确的租户账号信息
            Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantNo);
            String plugin = currentCenter.getSsoPlugin();

            // An account whose source types do not include third-party also ends the request
            // silently.
            if (!LoginUtils.hasPrevilige(AccountType.ThridParty.toString(), currentCenter.getAllSourceTypes()))
                return;

            // The bean name comes from the account's SSO plugin setting and must resolve to a
            // ThirdSSOAuthHandler, or the cast fails and the generic catch reports it.
            ThirdSSOAuthHandler sso = (ThirdSSOAuthHandler) BeanUtils.getBean(plugin);
            UserAuthResult uar = sso.getTrdSSOAuth(request, response);
            Map<String, String> userInfo = null;

            //2.	写session，用来系统身份验证
            String user = String.valueOf(uar.getUser());
            logger.info(String.format("用户%sSSO登录。", user));
            userInfo = LoginUtils.getUserInfoByUserResult(lang, currentCenter, uar, user);
            // A null result or a success value of "0" in any letter case counts as an unknown
            // account and is reported with error code "1".
            if (userInfo == null || "0".equalsIgnoreCase(userInfo.get("success"))) {
                throw new KDException(new ErrorCode("1", "您的账号在系统中不存在."));
            }
            logger.info(String.format("用户%s根据租户获取的ERP账号数据:%s", user, userInfo.toString()));
            SessionUtils.createNewSession(request, response,
                    currentCenter,
                    lang,
                    NetAddressUtils.getRemoteHost(request),
                    userInfo,
                    LoginClientEnum.WEB);

            //3.	登录成功,跳转页面
            String reqRedirectUrl = request.getParameter("redirect");

            // With no redirect parameter the target is "index.html"; otherwise the URL is rebuilt
            // through URLUtils.buildRedirectUrl.
            if (StringUtils.isEmpty(reqRedirectUrl)) {
                reqRedirectUrl = "index.html";
            } else {
                reqRedirectUrl = URLUtils.buildRedirectUrl(reqRedirectUrl);
            }
            String redirectUrl = reqRedirectUrl;
            if (redirectUrl == null || !(redirectUrl.toLowerCase().startsWith(HTTP) || redirectUrl.toLowerCase().startsWith(HTTPS)))
                redirectUrl = RevProxyUtil.getURLContextPath(request) + reqRedirectUrl;
            response.sendRedirect(redirectUrl);

        } catch (KDException ex) {
            ErrorCode code = ex.getErrorCode();
            String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
            ActionUtil.writeResponseJson(response, resp);
        } catch (Exception e) {
            logger.error(e);
            String resp = LoginUtils.getLoginResponse("1", "系统错误，请联系系统管理员\n" + e.getMessage());
            ActionUtil.writeResponseJson(response, resp);
        }
    }

}
