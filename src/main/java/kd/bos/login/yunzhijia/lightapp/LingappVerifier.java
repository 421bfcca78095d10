/*
 * Runs the configured chain of login verifiers for a user found by open id, and reports failure to
 * the browser. It picks the account from the accountId request parameter and the tenant id, then
 * loads the ERP user record. Only if that lookup reports success and the login_verfiers system
 * property is non-empty does it copy the user fields into a parameter map and instantiate each
 * comma-separated class name in order. The first verifier that fails or throws ends the chain, and
 * its message is shown as a web alert. An exception from the lookup instead writes a JSON login
 * response, and nothing is written when all verifiers pass or the chain is skipped.
 */
package kd.bos.login.yunzhijia.lightapp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.user.LoginUserService;
import kd.bos.util.HttpUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.verfiy.BaseVerifier;
import kd.bos.login.verfiy.VerifyEnum;
import kd.bos.login.verfiy.VerifyResult;

import org.apache.commons.lang.StringUtils;

public class LingappVerifier {
    private static Log logger = LogFactory.getLog(LingappVerifier.class);
    private static final String LOGIN_VERIFY = "login_verfiers";
    private static final String LOGIN_ADDR = "/login.do";

    /**
     * The method returns normally in every case, whether the user passed, got an alert, or got a
     * JSON error, so a caller cannot tell from the return which one happened.
     */
    public static void verifyAll(HttpServletRequest request, HttpServletResponse response, String appId, String ticket,
            String tenantId, String sandBoxId, String openId) {
        try {
            String accountIdParameter = request.getParameter("accountId");

            Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);
            Map<String, String> user = LoginUserService.getErpUserInfo(currentCenter, openId);
            // A missing "success" key counts as failure and skips the chain silently; a null user
            // map throws NullPointerException and ends in the generic catch below with code "1".
            if ("1".equalsIgnoreCase(user.get("success"))) {

                String allVerifies = System.getProperty(LOGIN_VERIFY);
                if (!StringUtils.isEmpty(allVerifies)) {

                    // Keys are VerifyEnum constants filled from the ERP column names of the user
                    // record, for example feid goes to E_ID and fid to USER_ID.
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
                    // APP_ID takes the appNumber request parameter, not the appId argument.
                    systemParameters.put(VerifyEnum.APP_ID, appNumber);
                    logger.info("appNumber=" + appNumber);
                    boolean isSuccess = false;
                    String errorMessage = "";
                    logger.info("LOGIN_VERIFY=" + allVerifies);
                    // Names are not trimmed: "a.B,c.D" loads two classes, but "a.B, c.D" asks for
                    // " c.D", which Class.forName cannot find, so the chain fails with the
                    // system-error message.
                    String[] verifiers = allVerifies.split(",");
                    for (String verify : verifiers) {
                        BaseVerifier verifier = null;
                        try {
                            // Each request gets a new instance through the no-argument
                            // constructor. Load, cast and verify failures all land in the catch
                            // below.
                            verifier = (BaseVerifier)Class.forName(verify).newInstance();
                            VerifyResult result = verifier.verify(systemParameters, request.getParameterMap(), currentCenter);
                            isSuccess = result.isSucceed();
                            // When every verifier passes, the message of the last one is kept but
                            // never shown.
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
                        HttpUtils.webAlert(response, errorMessage);
                        return;
                    }
                }
            }
        } catch (KDException ex) {
            ErrorCode code = ex.getErrorCode();
            try {
                // The numeric error code is passed as text, together with the exception message.
                String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
                ActionUtil.writeResponseJson(response, resp);
            } catch (IOException e) {
                logger.error(e);
            }
        } catch (Exception e) {
            logger.error(e);
            try {
                // The fallback code "1" is used, and the exception message follows the generic
                // text on a new line.
                String resp = LoginUtils.getLoginResponse("1", "系统错误，请联系系统管理员\n" + e.getMessage());
                ActionUtil.writeResponseJson(response, resp);
            } catch (IOException ex) {
                logger.error(ex);
            }
        }

    }
}
