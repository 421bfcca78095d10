/*
 * Handles single sign-on with a token: it validates the request parameters, verifies the token for
 * the requested user against the resolved account, looks that user up and checks its registration
 * and activation flags, then creates a session and redirects. Every failure is reported as a JSON
 * body built by getLptaResponse rather than as a redirect: expected failures arrive as KDException
 * and keep their error code, while any other exception is reported under the token-invalid code.
 */
package kd.bos.login.actions;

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
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.api.APILoginError;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.sso.LtpaTokenManager;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.Constants;
import kd.bos.login.utils.LoginUtils;
import kd.bos.util.JSONUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

/**
 * LtpaToken 单点认证
 */
public class LtpaTokenSSOAction {
    
    private static Log logger = LogFactory.getLog(LtpaTokenSSOAction.class);
    
    /**
     * These codes are sent as strings in the error_code field of the JSON reply.
     */
    private static final String LTPALOGINERR_NO_USER = "1";
    private static final String LTPALOGINERR_TOKEN_UNVALID = "2";
    private static final String LTPALOGINERR_PARA_UNVALID = "3";

    public void ltpaTokenLogin(HttpServletRequest request,HttpServletResponse response) throws Exception{
        String token = request.getParameter("token");
        String redirect = request.getParameter("redirect");
        String user = request.getParameter("user");
        String tenantId = request.getParameter("tenantId");
        try {
            // All four parameters are required and the redirect target must pass
            // isSelfEnvironment; otherwise code "3" is thrown and the KDException catch below
            // turns it into the JSON reply.
            if (StringUtils.isEmpty(token) || StringUtils.isBlank(redirect) || StringUtils.isEmpty(user) || StringUtils.isBlank(tenantId)
                    || !LoginUtils.isSelfEnvironment(redirect, request)) {
                throw new KDException(new ErrorCode(LTPALOGINERR_PARA_UNVALID,"Http请求的参数无效。"));
            }
            String accountIdParameter = request.getParameter("accountId");
            // accountId is optional here and is resolved together with tenantId into the account
            // that the token and user are checked against.
            Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);

            boolean tokenOK = LtpaTokenManager.verifyToken(currentCenter, token, user);
            // A failed verification writes its own code "2" reply and returns directly instead of
            // throwing.
            if (!tokenOK) {
                logger.error(String.format("LtpaTokenSSO login fail: user(%s), token(%s).", user, token));
                String lptaJson = getLptaResponse(false, LTPALOGINERR_TOKEN_UNVALID, String.format("用户[%s]的token[%s]无效.", user, token));
                ActionUtil.writeResponseJson(response, lptaJson);
                return;
            }

            Lang lang = LoginLangUtils.getLoginLanguage(request);
            // The user parameter is passed to the lookup by phone, so it is expected to identify
            // the user by phone number.
            Map<String, String> userInfo = LoginUserService.getErpUserInfoByPhone(currentCenter, user, lang.name());
            if (userInfo.size() <= 0) {
                throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, "用户不存在，请联系系统管理员进行人员同步");
            }

            String userId = userInfo.get("fid");
            if (StringUtils.isEmpty(userId)) {
                throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, "参数错误，相应的用户不存在。");
            }

            String register = userInfo.get("fisregisted");
            // Registration and activation only block login when the flag is present and equals
            // Constants.NO; a missing flag lets the user through.
            if (!StringUtils.isEmpty(register) && Constants.NO.equals(register)) {
                throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, "用户没有注册，请先注册。");
            }

            String factive = userInfo.get("fisactived");
            if(!StringUtils.isEmpty(factive) && Constants.NO.equals(factive)) {
                throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, "用户没有激活，请先激活。");
            }

            // The session is only created after every check passes, and the redirect is only sent
            // once the session exists.
            SessionUtils.createNewSession(request, response, currentCenter, LoginLangUtils.getLoginLanguage(request),
                    NetAddressUtils.getRemoteHost(request), userInfo, LoginClientEnum.API);
            response.sendRedirect(redirect);
        } catch (KDException ex) {
            // The exception's error code becomes error_code, so a parameter failure answers with
            // success false, error_code "3" and the exception message.
            ErrorCode code = ex.getErrorCode();
            String resp = getLptaResponse(false, String.valueOf(code.getCode()), ex.getMessage());
            ActionUtil.writeResponseJson(response, resp);
        }
        catch (Exception e) {
            logger.error(e);
            // Any other exception is reported under code "2", with its message appended to the
            // generic system error text.
            String resp = getLptaResponse(false, LTPALOGINERR_TOKEN_UNVALID, "系统错误，请联系系统管理员\n" + e.getMessage());
            ActionUtil.writeResponseJson(response, resp);
        }
    }

    /**
     * Serialises the three fields with JSONUtils; every call in this class passes success as
     * false.
     */
    private static String getLptaResponse(boolean success, String errCode, String msg) throws IOException {
        Map<String, Object> lptaEx = new HashMap<>();
        lptaEx.put("success", success);
        lptaEx.put("error_code", errCode);
        lptaEx.put("error_desc", msg);
        return JSONUtils.toString(lptaEx);
    }
}
