/*
 * Renders the mobile login page by loading the /mobile.tpl template from the classpath, filling
 * its redirect, account, accountList, message and contextPath placeholders, and writing the result
 * as UTF-8 HTML. The data center part of the page is chosen by the request: a given accountId
 * becomes a hidden field, otherwise a drop-down lists every account of the tenant. Any failure is
 * shown to the user as an alert instead of the page.
 */
package kd.bos.login.actions;

import com.google.common.io.CharStreams;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.StringEscapeUtils;

public class MobileLoginAction {
    
    
    private static Log logger = LogFactory.getLog(MobileLoginAction.class);
    /**
     * HTML fragments combined below into either the hidden accountId field or the drop-down list,
     * each wrapped in the data center block.
     */
    private static String ACCOUNTID_EMPTY_STRING_BEGIN="<input type=\"hidden\" id=\"accountId\" name=\"accountId\" value=\"";
    private static String ACCOUNTID_EMPTY_STRING_END="\">";
    private static String ACCOUNT_LIST_EMPTY_STRING_BEGIN=" <div class=\"input\"><span class='lable'>数据中心</span>";
    private static String ACCOUNT_LIST_EMPTY_STRING_END="  </div> ";

    /**
     * 登陆
     */
    public void login(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
            throws Exception {
        try {
            // The content type is set before anything is written, so it matches the UTF-8 writer
            // used at the end.
            servletResponse.setContentType("text/html;charset=utf-8");
            InputStream in = null;
            CharSequence html = null;
            try {
                in = this.getClass().getResourceAsStream("/mobile.tpl");
                html = CharStreams.toString(new InputStreamReader(in, "UTF-8"));
            } catch (Exception e) {
                throw e;
            } finally {
                if (in != null)
                    in.close();
            }
            HashMap<String, CharSequence> m = new HashMap<String, CharSequence>();
            
            // The redirect value is HTML-escaped because it is substituted directly into the page.
            m.put("redirect", StringEscapeUtils.escapeHtml(servletRequest.getParameter("redirect")));
            String accountString="";
            String accountListString="";
            
            String acctID = servletRequest.getParameter("accountId");
            // A given accountId fills only the account placeholder; otherwise only accountList is
            // filled. If the account list is null both stay empty.
            if(StringUtils.isNotEmpty(acctID)){
                accountString = ACCOUNT_LIST_EMPTY_STRING_BEGIN + ACCOUNTID_EMPTY_STRING_BEGIN+StringEscapeUtils.escapeHtml(acctID)+ACCOUNTID_EMPTY_STRING_END + ACCOUNT_LIST_EMPTY_STRING_END ;
            }
            else{
                String tenantId = RevProxyUtil.getTenantCode(servletRequest);
                tenantId = LoginAction.getDefaultTenant(tenantId);
                
                List<Account> centerList = AccountUtils.getAllAccounts(tenantId);
                if(centerList != null){
                    StringBuilder sb = new StringBuilder();
                    sb.append(ACCOUNT_LIST_EMPTY_STRING_BEGIN);
                    sb.append("<select name=\"accountId\" type=\"text\"  >");
                    for (Account account : centerList) {
                        // Each option carries the account id as its value and the account name as
                        // its visible text.
                        sb.append("<option value='").append(account.getAccountId()).append("'>").append(account.getAccountName()).append(" </option>");
                    }
                    sb.append("</select>");
                    sb.append(ACCOUNT_LIST_EMPTY_STRING_END);
                    accountListString = sb.toString();
                }
            }
            // Every placeholder is given a value, an empty string when unused, before
            // substitution.
            m.put("accountList", accountListString);
            m.put("account",accountString);
            m.put("message", "");
            m.put("contextPath",servletRequest.getContextPath());
            
            html = LoginUtils.replacePlaceHolder(html, m);

            // Encodes with UTF-8 to match the charset declared in the content type.
            OutputStreamWriter writer = new OutputStreamWriter(servletResponse.getOutputStream(), "utf-8");
            writer.write(html.toString());
            writer.flush();
            writer.close();

        } catch (KDException ex) {
            logger.error(ex);
            ex.getErrorCode();
            // Business errors are shown as an alert containing only the exception message.
            HttpUtils.webAlertNoHeader(servletResponse,ex.getMessage());
        } catch (Exception e) {
            logger.error(e);
            // Other exceptions are wrapped as loginBizException so the alert shows the generic
            // system error text followed by the cause.
            KDException kd = new KDException(LoginErrorCode.loginBizException,
                                             "系统错误，请联系系统管理员\n" + e.getMessage());
            HttpUtils.webAlertNoHeader(servletResponse,kd.getMessage());
        }
    }

}
