/*
 * Switches a browser that is already logged in to another tenant. It accepts the request only if
 * some cookie carries the global session key prefix and its stored session's uid equals the userid
 * parameter. It then resolves the account, loads that user's ERP information, creates a new web
 * session and redirects to the index page. Failures are written as JSON through the private
 * response builder.
 */
package kd.bos.login.actions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.user.LoginUserService;
import kd.bos.util.JSONUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionKeys;
import kd.bos.util.NetAddressUtils;

public class SwitchTenantAction {


    private static Log logger = LogFactory.getLog(SwitchTenantAction.class);

    /**
     * 通过切换租户拿到相关租户信息
     */
    public void switchTenants(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String tenantId = request.getParameter("tenantId");
        String userYzjUid = request.getParameter("userid");
        logger.info("切换租户，获取登录用户的身份信息.");
        try {
            //1.	切换租户的用户须是本浏览器已登录会话的用户
            boolean loggedIn = false;
            Cookie[] cookies = request.getCookies();
            // Without cookies or a userid, loggedIn stays false and the request fails. The loop
            // does not stop at the first match; any matching cookie is enough.
            if (cookies != null && userYzjUid != null) {
                for (Cookie cookie : cookies) {
                    if (cookie.getName().startsWith(SessionKeys.getOldGlobalCookieSessionkey())
                            && userYzjUid.equals(SessionDAOFactory.getSessionDAO(cookie.getValue()).getAttribute("uid"))) {
                        loggedIn = true;
                    }
                }
            }
            if (!loggedIn) {
                throw new KDException(LoginErrorCode.loginBizException, new Object[]{"切换租户失败，请先登录。"});
            }
            String accountIdParameter = request.getParameter("accountId");
            Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);
            // At this point userid is non-null, but a non-numeric value throws
            // NumberFormatException, which the generic catch reports as a system error.
            Map<String, String> mpUser = LoginUserService.getErpUserInfo(currentCenter, Long.valueOf(userYzjUid));
            //2.	写session，用来系统身份验证
            SessionUtils.createNewSession(request, response,
                    currentCenter,
                    LoginLangUtils.getLoginLanguage(request),
                    NetAddressUtils.getRemoteHost(request),
                    mpUser,
                    LoginClientEnum.WEB);
            logger.info("切换租户，创建Session成功.");
            //3.	登录成功,跳转页面
            response.sendRedirect("../index.html");

        } catch (KDException ex) {
            ErrorCode code = ex.getErrorCode();
            String resp = getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
            ActionUtil.writeResponseJson(response, resp);
        } catch (Exception e) {
            logger.error(e);
            String resp = getLoginResponse("1", "系统错误，请联系系统管理员\n" + e.getMessage());
            ActionUtil.writeResponseJson(response, resp);
        }

    }

    /**
     * Builds a JSON object that carries the same message under both description keys; for example
     * code "1" and message m give errorcode "1", description_cn m and description m.
     */
    private static String getLoginResponse(String errCode, String msg) throws IOException {
        Map<String, Object> lptaEx = new HashMap<String, Object>();
        lptaEx.put("errorcode", errCode);
        lptaEx.put("description_cn", msg);
        lptaEx.put("description", msg);

        return JSONUtils.toString(lptaEx);
    }

}
