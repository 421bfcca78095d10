/*
 * Serves a standalone login page and checks the credentials posted from it. Both methods act only
 * when the request attribute LoginType is LoginType.STANDALONE. Both render the
 * StandaloneLogin.tpl classpath template: they fill its placeholders through
 * LoginUtils.replacePlaceHolder with the escaped redirect, an option list of every account in the
 * current environment, a username literal, a message and the context path. loginCheck either
 * creates a session and redirects, or renders the same page again with an error message.
 * Exceptions are turned into JSON error responses built by LoginUtils.getLoginResponse.
 */
package kd.bos.login.actions;

import com.google.common.io.CharStreams;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.LoginType;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.user.LoginUserService;
import kd.bos.util.HttpUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.NetAddressUtils;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class StandaloneAction {

    private static Log logger = LogFactory.getLog(StandaloneAction.class);
    /**
     * Reassigned with the current environment's accounts on every page render, and read only
     * within that same call.
     */
    private List<Account> allAccounts;

    public void login(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws Exception {
        Object loginType = servletRequest.getAttribute("LoginType");
        // The check compares references, which is sufficient for an enum constant; a missing
        // attribute (null) also returns without writing anything.
        if (loginType != LoginType.STANDALONE) {
            // 非独立登录方式则不处理
            return;
        }
        try {
            InputStream in = null;
            CharSequence html = null;
            try {
                in = this.getClass().getResourceAsStream("/StandaloneLogin.tpl");
                // If the template resource is missing, in is null and the reader constructor
                // throws; the outer generic catch then reports it as a JSON system error.
                html = CharStreams.toString(new InputStreamReader(in, "UTF-8"));

            } catch (Exception e) {
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            servletResponse.setContentType("text/html;charset=utf-8");

            HashMap<String, CharSequence> m = new HashMap<String, CharSequence>();
            // The value is HTML-escaped before it is inserted into the page; an absent parameter
            // stays null.
            m.put("redirect", StringEscapeUtils.escapeHtml(servletRequest.getParameter("redirect")));

            // 1. 获取租户
            allAccounts = AccountUtils.getAllAccountsOfCurrentEnv();
            StringBuilder sb = new StringBuilder();
            // Each account becomes one option whose value is the account id; for example account
            // A1 named Sales in tenant T gives "<option value='A1'>Sales(T) </option>".
            for (Account account : allAccounts) {
                TenantInfo tenant = AccountUtils.getTenantByid(account.getTenantId());
                sb.append("<option value='").append(account.getAccountId()).append("'>").append(account.getAccountName()).append("(").append(tenant.getName()).append(") ").append("</option>");
            }
            m.put("accountList", sb.toString());
            // Two double-quote characters form an empty JavaScript string literal, matching the
            // quoted username that loginCheck inserts.
            m.put("username", "\"\"");
            m.put("message", "");
            m.put("contextPath", servletRequest.getContextPath());

            html = LoginUtils.replacePlaceHolder(html, m);
            // The page is written as UTF-8 to match the content type set above, and closing the
            // writer also closes the response stream.
            OutputStreamWriter writer = new OutputStreamWriter(servletResponse.getOutputStream(), "utf-8");
            writer.write(html.toString());
            writer.flush();
            writer.close();
        } catch (KDException ex) {
            logger.error(ex);
            ErrorCode code = ex.getErrorCode();
            String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
            ActionUtil.writeResponseJson(servletResponse, resp);
        } catch (Exception e) {
            logger.error(e);
            // Non-platform exceptions are wrapped in loginBizException, so the client receives
            // that code together with a generic message followed by the original message.
            KDException kd = new KDException(LoginErrorCode.loginBizException, new Object[]{"系统错误，请联系系统管理员\n" + e.getMessage()});
            String resp = LoginUtils.getLoginResponse(String.valueOf(kd.getErrorCode().getCode()), kd.getMessage());
            ActionUtil.writeResponseJson(servletResponse, resp);
        }
    }

    /**
     * Verifies the posted user and password against the chosen account. On success it creates a
     * web session and redirects; on failure it re-renders the login page with the user name kept
     * and a reason shown.
     */
    public void loginCheck(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Object loginType = request.getAttribute("LoginType");
        if (loginType != LoginType.STANDALONE) {
            // 非独立登录方式则不处理
            return;
        }
        logger.info("@......开始登录验证。");
        String accountId = request.getParameter("accountId");
        String user = request.getParameter("user");
        logger.info(String.format("@......登录验证用户的合法性:租户:%s,用户%s。", accountId, user));
        try {
            Lang lang = LoginLangUtils.getLoginLanguage(request);
            String tenantId = request.getParameter("tenantId");
            Account currentCenter = null;
            // A non-empty tenantId takes precedence and resolves the account with an empty account
            // id; otherwise the accountId parameter is used.
            if (StringUtils.isNotEmpty(tenantId))
                currentCenter = AccountUtils.getCorrectAccount("", tenantId);
            else
                currentCenter = AccountUtils.getAccountById(accountId);
            Map<String, String> mpuser = LoginUserService.getErpUserInfoByPhone(currentCenter, user, lang.name());
            // The user is looked up by phone number. The password is checked only when that lookup
            // returns data, and it passes only when the result's success entry is "1".
            if (mpuser.size() > 0 && "1".equals(LoginUserService.proveErpUserPassword(currentCenter, user, request.getParameter("password")).get("success"))) {
                // 用户身份验证成功
                // 登录业务
                logger.info("@......获取用户身份成功。");
                // The language is read from the request again here rather than reusing lang.
                SessionUtils.createNewSession(request, response,
                        currentCenter,
                        LoginLangUtils.getLoginLanguage(request),
                        NetAddressUtils.getRemoteHost(request),
                        mpuser,
                        LoginClientEnum.WEB);
                LoginUtils.setCachkeyData(currentCenter);

                String redirect = request.getParameter("redirect");
                if (StringUtils.isEmpty(redirect)) {
                    // With no redirect parameter, a successful login goes to the default index
                    // page.
                    redirect = "/ierp/index.html";
                }
                // 登录成功，跳转到指定界面
                HttpUtils.sendRedirect(request, response, redirect);
            } else {
                logger.info("@......获取用户身份失败，没有此用户或密码错误。");
                InputStream in = this.getClass().getResourceAsStream("/StandaloneLogin.tpl");
                CharSequence html;
                try {
                    html = CharStreams.toString(new InputStreamReader(in, "UTF-8"));
                } finally {
                    // There is no null check, so a missing template makes the close call throw,
                    // and the generic catch reports that error.
                    in.close();
                }
                response.setContentType("text/html;charset=utf-8");
                HashMap<String, CharSequence> m = new HashMap<String, CharSequence>();
                m.put("redirect", StringEscapeUtils.escapeHtml(request.getParameter("redirect")));

                // 1. 获取租户
                allAccounts = AccountUtils.getAllAccountsOfCurrentEnv();
                StringBuilder sb = new StringBuilder();
                for (Account account : allAccounts) {
                    TenantInfo tenant = AccountUtils.getTenantByid(account.getTenantId());
                    sb.append("<option value='").append(account.getAccountId()).append("'>").append(account.getAccountName()).append("(").append(tenant.getName()).append(") ").append("</option>");
                }
                m.put("accountList", sb.toString());
                // The user name is JavaScript-escaped and quoted to form a string literal; for
                // example a"b becomes "a\"b".
                m.put("username", "\"" + StringEscapeUtils.escapeJavaScript(user) + "\"");
                m.put("contextPath", request.getContextPath());
                // A non-empty lookup result means the account exists, so the password must be
                // wrong; an empty result means the account was not found.
                m.put("message", mpuser.size() > 0 ? "密码错误。" : "租户中不存在您的帐号。");
                html = LoginUtils.replacePlaceHolder(html, m);
                OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), "utf-8");
                writer.write(html.toString());
                writer.flush();
                writer.close();
            }

        } catch (KDException ex) {
            // Unlike login, this path does not log platform exceptions before answering with their
            // code and message.
            ErrorCode code = ex.getErrorCode();
            String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
            ActionUtil.writeResponseJson(response, resp);
        } catch (Exception e) {
            logger.error(e);
            // All other failures are reported under error code "1".
            String resp = LoginUtils.getLoginResponse("1", "系统错误，请联系系统管理员\n" + e.getMessage());
            ActionUtil.writeResponseJson(response, resp);
        }
    }
}
