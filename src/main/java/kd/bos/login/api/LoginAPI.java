/*
 * Turns JSON POST bodies into platform login sessions and exposes them as HTTP endpoints: one
 * issues app tokens, one logs in with an app token, there is a legacy password or OpenID login, an
 * upgrade-service login and a logout. Each public entry point takes the thread's
 * ApiRequestContext, replies through writeSuccess or writeError, and closes the context in a
 * finally block. A password is checked either by SelfCreateAuth or by a remote passport service,
 * whose host and client credentials are read from system properties. The user map that results is
 * passed to SessionUtils.createNewSession, and the session id it returns goes back to the client
 * as access_token.
 */
package kd.bos.login.api;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.api.ApiRequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.tenant.AccountType;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.model.AccessTokenInfo;
import kd.bos.login.model.UserOrgsInfo;
import kd.bos.login.thirdauth.UserAccount;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.thirdauth.impl.SelfCreateAuth;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.Constants;
import kd.bos.util.HttpUtils;
import kd.bos.util.JSONUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.ThirdAPIAPPUtils;
import kd.bos.session.SessionManager;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;

/*
 * 登录相关API：
 * 有两种：一种是新的基于appToken的登录接口
 * 一种是旧的基于用户名密码或OpenID的登录接口。
 * 是否支持旧接口由系统参数Constants.LOGIN_API_SUPPORT_OLD控制，默认支持。
 */

public class LoginAPI {

    /**
     * Shared by every request, so it is used only for logging and holds no per-request state.
     */
    private static Log logger = LogFactory.getLog(LoginAPI.class);
    /**
     * Name of the system property that isOpenIDAllow reads to decide whether the legacy path may
     * log in by OpenID.
     */
    private static String IS_OPEN_LOGIN_ALLOW = "is_opeid_login_allow";

    public LoginAPI() {

    }

    /**
     * Ends the session named by the access_token request parameter; a missing or empty token
     * leaves every session untouched but still closes the context.
     */
    public void logout() {
        ApiRequestContext ctx = ApiRequestContext.get();
        try {
            // The token is read as an ordinary request parameter, not from the JSON body, so it
            // may arrive in the query string or as form data.
            String access_token = ctx.getRequest().getParameter("access_token");
            if (!StringUtils.isEmpty(access_token)) {
                logger.info("API登出成功。");
                SessionManager.removeSession(access_token);
            }
        } finally {
            // Closing in finally releases the per-thread context even if removeSession throws.
            ctx.close();
        }

    }

    /*
     * 升级服务登录接口
     */
    public void upgradeLogin() {
        logger.info("升级服务API请求登录开始.");
        final ApiRequestContext ctx = ApiRequestContext.get();
        try {
            // An empty body is rejected with code 2 before login4Upgrade tries to parse it, so
            // that method only sees non-empty data.
            String sPostData = ctx.getPostData();
            if (StringUtils.isEmpty(sPostData)) {
                logger.error("2参数错误:无法的得到post数据。");
                ctx.writeError("2", "参数错误:无法的得到post数据。");
                return;
            }
            login4Upgrade(ctx);
        } catch (Exception ex) {
            // Anything that escapes login4Upgrade is returned as code 8 with the full stack trace
            // as its message.
            ctx.writeError("8", ExceptionUtils.getExceptionStackTraceMessage(ex));
            logger.error(ex);
            return;
        } finally {
            ctx.close();
            logger.info("升级服务API请求登录完成。");
        }
    }

    /**
     * Exchanges an appId and appSecuret from the JSON body for an app token. The reply holds
     * app_token and expire_time in epoch milliseconds, and login later expects that token in its
     * apptoken field.
     */
    public void getAppToken() {
        logger.info("API请求登录");
        final ApiRequestContext ctx = ApiRequestContext.get();

        final HttpServletRequest req = ctx.getRequest();
        final HttpServletResponse resp = ctx.getResponse();

        // The CORS headers echo back whatever headers and method the browser asked for and allow
        // any origin. They are set before the try block so they are present on error replies too.
        resp.setHeader("Access-Control-Allow-Origin", "*");
        resp.setHeader("Access-Control-Allow-Headers", req.getHeader("Access-Control-Request-Headers"));
        resp.setHeader("Access-Control-Allow-Credentials", "true");
        resp.setHeader("Access-Control-Allow-Methods", req.getHeader("Access-Control-Request-Method"));

        try {

            // The raw body is checked for emptiness first, so "no data" and "not JSON" get
            // separate messages.
            String sPostData = ctx.getPostData();
            if (StringUtils.isEmpty(sPostData)) {
                throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] {"参数错误:无法的得到post数据。"});
            }

            // 参数格式必须为json，否则报错
            Map<String, String> mapReq = ctx.getPostData(HashMap.class);
            // A body that does not parse into a map comes back as null here and is reported as a
            // parameter error.
            if (mapReq == null) {
                throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] {"参数错误:参数需要以JSON格式传入。"});
            }

            // The language resolved here is passed on by its enum name to the token helpers.
            Lang lang = LoginLangUtils.getLang(mapReq.get("language"));
            String accountIdParameter = mapReq.get("accountId");

            // On this endpoint the tenant comes only from the reverse-proxy request, never from
            // the body; if it cannot be found, no token is issued.
            String tenantNo = RevProxyUtil.getTenantCode(req);
            if (StringUtils.isEmpty(tenantNo)) {
                throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] {"参数错误:tenantid不能获取，请联系系统管理员 ！"});
            }

            String appId = mapReq.get("appId");
            String appSecuret = mapReq.get("appSecuret");
            // The target account is chosen from the optional accountId together with the tenant;
            // the credential check and the token creation are left to ThirdAPIAPPUtils.
            Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantNo);
            String appToken = ThirdAPIAPPUtils.getAppToken(currentCenter, lang.name(), appId, appSecuret);

            Map<String, Object> mpERPLogin = new HashMap<>();
            mpERPLogin.put("success", true);
            mpERPLogin.put("error_code", "0");
            mpERPLogin.put("error_desc", "");
            mpERPLogin.put("app_token", appToken);

            // expire_time is computed at reply time from the configured token timeout, not read
            // back from the stored token, so it can trail the real expiry by the time the call
            // took.
            long expireTime = getExpiredTime();
            mpERPLogin.put("expire_time", expireTime);
            ctx.writeSuccess(mpERPLogin);
        } catch (KDException e) {
            logger.error("API请求登录失败:" + e.getMessage());
            outputErrorMessage(ctx, e.getErrorCode().getCode(), e.getMessage());
            return;
        } catch (Exception ex) {
            ctx.writeError("8",
                    String.format("未知错误:%s", ExceptionUtils.getExceptionStackTraceMessage(ex)));
            logger.error("API请求登录失败:" + ex.getMessage());
            return;
        } finally {
            ctx.close();
        }
    }

    /**
     * Single point where KDException failures become an error reply, so the codes in getAppToken
     * and login are formatted the same way.
     */
    private void outputErrorMessage(ApiRequestContext ctx, String errorCode, String message) {
        ctx.writeError(errorCode, message);
    }

    /**
     * 获得当前时间之后token超时时间(秒)的时间
     */
    private long getExpiredTime() {
        // The time is taken and converted back in the same +8 offset, so the offset cancels out.
        // The result is the current epoch milliseconds plus the timeout: with a timeout of 7200
        // seconds, that is now + 7,200,000 ms.
        LocalDateTime now = LocalDateTime.now(ZoneOffset.of("+8"));
        now = now.plusSeconds(ThirdAPIAPPUtils.getTokenTimeout());
        return now.toInstant(ZoneOffset.of("+8")).toEpochMilli();
    }

    /**
     * Main login endpoint. After the request checks it splits into two paths. Without an apptoken
     * it falls back to the legacy loginByPassword, if that is enabled. With an apptoken it
     * validates the token, finds the user by password, by identifier or by OpenID, checks the
     * registration and activation flags, and replies with a new session id as access_token plus an
     * expire_time.
     */
    public void login() {
        logger.info("API请求登录");
        final ApiRequestContext ctx = ApiRequestContext.get();

        final HttpServletRequest req = ctx.getRequest();
        final HttpServletResponse resp = ctx.getResponse();

        // CORS is handled before the try block, but the POST-only check is inside it, so a
        // rejected method still gets a JSON error reply.
        LoginUtils.allowCrossDomain(req, resp);
        try {
            LoginUtils.forcePOSTSubmitCheck(req);

            String sPostData = ctx.getPostData();
            if (StringUtils.isEmpty(sPostData)) {
                throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] {"参数错误:无法的得到post数据。"});
            }

            // 参数格式必须为json，否则报错
            Map<String, String> mapReq = ctx.getPostData(HashMap.class);
            if (mapReq == null) {
                throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] {"参数错误:参数需要以JSON格式传入。"});
            }

            // The tenant normally comes from the reverse-proxy request; the tenantid field in the
            // body replaces it only when isSupportWayOfOldTenantId returns true.
            String tenantNo = RevProxyUtil.getTenantCode(req);
            if (isSupportWayOfOldTenantId()) { //如果支持老版本的方式，则从post中取得租户id
                tenantNo = mapReq.get("tenantid");
            }

            if (StringUtils.isEmpty(tenantNo)) {
                throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] {"参数错误:不能获取租户ID，请联系系统管理员！"});
            }

            Lang lang = LoginLangUtils.getLang(mapReq.get("language"));

            // Whether apptoken is present picks the protocol. When it is absent and
            // isSupportOldInterface allows it, loginByPassword writes the whole reply itself, so
            // this method returns without writing anything.
            String appToken = mapReq.get("apptoken");
            boolean isNew = StringUtils.isNotEmpty(appToken);
            if (!isNew && isSupportOldInterface()) { //如果没有appToken进入老方式的登录
                loginByPassword(mapReq);
                return;
            } else if (!isNew) {
                throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] {"参数错误:appToken必须输入"});
            }
            String accountIdParameter = mapReq.get("accountId");

            // The account must be resolved first, because the app token is validated against that
            // account and the language before any user is looked up.
            Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantNo);

            if (!ThirdAPIAPPUtils.checkAppTokenValidation(currentCenter, lang.name(), appToken)) {
                throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] {"appToken无效或已经过期."});
            }

            Map<String, String> userInfo = null;
            //密码验证逻辑
            String userType = mapReq.get("usertype");

            String password = mapReq.get("password");

            // With a password, getPasswordResult authenticates and returns the user map or throws.
            // Without one, the user is found by identifier alone, using the kind named in
            // usertype.
            if (StringUtils.isNotEmpty(password)) {
                userInfo = getPasswordResult(mapReq);
            } else {
                if (StringUtils.isEmpty(userType)) {
                    //默认使用手机号
                    userType = "Mobile";
                }
                // Identifier lookup needs a user key in the body; if it is missing, userInfo stays
                // null and the OpenID fallback below gets its chance.
                if (mapReq.containsKey("user") && StringUtils.isNotEmpty(tenantNo)) {
                    String user = mapReq.get("user");

                    // Only Mobile, Email and UserName run a lookup; any other type leaves userInfo
                    // null, which ends in the generic parameter error further down.
                    UserProperType aType = UserProperType.getUserProperTypeByString(userType);
                    switch (aType) {
                        case Mobile:
                            userInfo = LoginUserService.getErpUserInfoByPhone(currentCenter, user, lang.name());
                            break;
                        case Email:
                            userInfo = LoginUserService.getErpUserInfoByEmail(currentCenter, user, lang.name());
                            break;
                        case UserName:
                            userInfo = LoginUserService.getErpUserInfoByUserName(currentCenter, user, lang.name());
                            break;
                    }
                    logger.info("API-云之家请求登录结束。");
                }
            }

            //如果前面未取得用户信息且传入了openid，则按OpenID获取用户
            if (mapReq.containsKey("openid") && userInfo == null) {
                String sOpenID = mapReq.get("openid");
                if (sOpenID == null) {
                    throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] {"参数错误，参数需要以JSON格式传入，且包括指定的用户OpenID、租户代码。"});
                }

                userInfo = LoginUserService.getErpUserInfo(currentCenter, sOpenID);
                logger.info("API-OPEN请求登录成功。");
            }

            // Three checks follow in order: a user map must exist, it must carry a non-empty fid,
            // and the fisregisted and fisactived flags must not equal Constants.NO. An empty or
            // missing flag passes.
            if (userInfo == null) {
                throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] {"参数错误:形式应该为 用户账号、appToken、租户代码、登陆类型和accountId。"});
            }
            String userId = userInfo.get("fid");
            if (StringUtils.isEmpty(userId)) {
                throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] {"参数错误，相应的用户不存在。"});
            }

            String register = userInfo.get("fisregisted");
            if (!StringUtils.isEmpty(register) && Constants.NO.equals(register)) {
                throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] {"用户没有注册，请先注册。"});
            }
            String factive = userInfo.get("fisactived");
            if (!StringUtils.isEmpty(factive) && Constants.NO.equals(factive)) {
                throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] {"用户没有激活，请先激活。"});
            }

            String sessionid = "";
            if (userInfo != null) {
                // The session gets the same timeout that getExpiredTime reports. The app token is
                // then cached under the new session id, which ties the access token to the app
                // token that allowed it.
                sessionid = SessionUtils.createNewSession(ApiRequestContext.get().getRequest(),
                        ApiRequestContext.get().getResponse(), currentCenter, lang,
                        NetAddressUtils.getRemoteHost(ApiRequestContext.get().getRequest()), userInfo, LoginClientEnum.API, ThirdAPIAPPUtils.getTokenTimeout());
                ThirdAPIAPPUtils.setAccessAndAppTokenCach(currentCenter, sessionid, appToken);
            }

            // Reply fields follow the same success/error_code/error_desc layout as every other
            // endpoint, with error_code "0" meaning success.
            Map<String, Object> mpERPLogin = new HashMap<>();
            mpERPLogin.put("success", true);
            mpERPLogin.put("error_code", "0");
            mpERPLogin.put("error_desc", "");
            mpERPLogin.put("access_token", sessionid);

            long expireTime = getExpiredTime();
            mpERPLogin.put("expire_time", expireTime);

            ctx.writeSuccess(mpERPLogin);
        } catch (KDException e) {
            logger.error("API请求登录失败:");
            logger.error(e);
            ErrorCode code = e.getErrorCode();
            outputErrorMessage(ctx, code.getCode(), e.getMessage());
            return;
        } catch (Exception ex) {
            logger.error(ex);
            logger.error("API请求登录失败:" + ex.getMessage());

            ctx.writeError("8",
                    String.format("未知错误:%s", ExceptionUtils.getExceptionStackTraceMessage(ex)));
            return;
        } finally {
            ctx.close();
        }
    }

    /**
     * Authenticates user and password for the app-token path and returns the user map, or throws a
     * KDException. logintype picks the back end and is passed with YzjPublicCloud as the default:
     * YzjPublicCloud goes to the passport service through getByUserInfo, while SelfCreate and
     * every other type go to getByJDYun.
     */
    private Map<String, String> getPasswordResult(Map<String, String> mapReq) throws Exception {
        logger.info("API请求登录");
        final ApiRequestContext ctx = ApiRequestContext.get();
        ctx.getRequest();

        try {

            // 参数格式必须为json，否则报错
            if (mapReq == null) {
                throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] {"参数错误:参数需要以JSON格式传入。"});
            }
            Map<String, String> userInfo = null;
            String loginType = mapReq.get("logintype");

            // Both user and password keys are required; without them, userInfo stays null and the
            // parameter error below is thrown.
            if (mapReq.containsKey("user") && mapReq.containsKey("password")) {
                AccountType aType = AccountType.getTypeByString(loginType, AccountType.YzjPublicCloud);
                switch (aType) {
                    case YzjPublicCloud:
                        userInfo = getByUserInfo(ctx, mapReq);
                        break;
                    case SelfCreate:
                        userInfo = getByJDYun(ctx, mapReq);
                        break;
                    default:
                        userInfo = getByJDYun(ctx, mapReq);
                }
            }
            if (userInfo == null) {
                throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] {"参数错误:形式应该为 用户账号、密码、登陆类型和accountId。"});
            }

            return userInfo;
        } catch (KDException e) {
            // Errors are only logged here and rethrown, so that login writes the single error
            // reply through its own catch blocks.
            logger.error("API请求登录失败:" + e.getMessage());
            throw e;
        } catch (Exception ex) {
            logger.error("API请求登录失败:" + ex.getMessage());
            throw ex;
        }
    }

    private boolean isSupportWayOfOldTenantId() {
        boolean isSupport = false;
        String supportString = System.getProperty(Constants.LOGIN_API_SUPPORT_OLD_TENANT);
        if (supportString != null && "true".equalsIgnoreCase(supportString.trim()))
            isSupport = true;
        return false;
    }

    /**
     * The legacy interface is on by default; it is turned off only when the property, trimmed and
     * in any case, equals "false". A value such as "no" or "0" leaves it on.
     */
    private boolean isSupportOldInterface() {
        boolean isSupported = true;
        String supportString = System.getProperty(Constants.LOGIN_API_SUPPORT_OLD);
        if (supportString != null && "false".equalsIgnoreCase(supportString.trim()))
            isSupported = false;
        return isSupported;
    }

    /*
     * 升级服务登录接口
     */
    private void login4Upgrade(final ApiRequestContext ctx) throws Exception {
        // Creates a session for the upgrade service without a password, using a fixed user map
        // whose fid and forgid are "0" and whose userType is "1". The tenant comes from the
        // reverse-proxy request.
        try {
            Map<String, String> req = ctx.getPostData(HashMap.class);
            String tenantId = RevProxyUtil.getTenantCode(ctx.getRequest());
            Map<String, String> user = new HashMap<>();
            user.put("forgid", "0");
            user.put("fid", "0");
            user.put("ftruename", "");
            user.put("fopenid", "");
            user.put("userType", "1");

            // A missing accountId becomes an empty string before the account is resolved.
            String accountIdParameter = (req.get("accountId") != null) ? req.get("accountId").toString() : "";
            Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);

            // The language comes from the parsed body, and the session timeout matches the
            // app-token login.
            String sessionid = SessionUtils.createNewSession(ctx.getRequest(), ctx.getResponse(), currentCenter,
                    LoginLangUtils.getLoginLanguage(req), NetAddressUtils.getRemoteHost(ctx.getRequest()), user,
                    LoginClientEnum.API, ThirdAPIAPPUtils.getTokenTimeout());
            // An empty session id is reported as code 7 and not thrown, so upgradeLogin's catch
            // never sees this case.
            if (StringUtils.isEmpty(sessionid)) {
                logger.error("升级服务登录时无法创建ERP系统的会话信息。");
                ctx.writeError("7", "升级服务登录错误，无法创建ERP系统的会话信息。");
                return;
            }

            Map<String, Object> mpERPLogin = new HashMap<>();
            mpERPLogin.put("success", true);
            mpERPLogin.put("error_code", "0");
            mpERPLogin.put("error_desc", "");
            mpERPLogin.put("access_token", sessionid);
            // The session id is returned under both access_token and KERPSESSIONID, which keeps
            // both client conventions working.
            mpERPLogin.put("KERPSESSIONID", sessionid);

            ctx.writeSuccess(mpERPLogin);

        } catch (KDException e) {

            logger.error(e);
            ErrorCode code = e.getErrorCode();
            ctx.writeError(code.getCode(), e.getMessage() + ExceptionUtils.getExceptionStackTraceMessage(e));
            return;
        } catch (Exception ex) {
            logger.error(ex);
            ctx.writeError("3", ExceptionUtils.getExceptionStackTraceMessage(ex));

        }
    }

    /*
     * 登陆验证接口
     */
    public void loginByPassword(Map<String, String> mapReq) {
        // Legacy login used when no apptoken is sent. If both user and password keys are present,
        // it authenticates through the back end picked by logintype. Otherwise it tries OpenID
        // when isOpenIDAllow permits and an openid key is present, and any other case gets error
        // code 1. The helpers it calls write their own success replies.
        logger.info("API请求登录");
        final ApiRequestContext ctx = ApiRequestContext.get();
        ctx.getRequest();
        ctx.getResponse();

        try {

            // 参数格式必须为json，否则报错
            if (mapReq == null) {
                ctx.writeError("2", "参数错误:参数需要以JSON格式传入。");
                return;
            }
            String loginType = mapReq.get("logintype");

            // The credential path is chosen first, so a body that has both credentials and an
            // openid never reaches the OpenID branch.
            if (mapReq.containsKey("user") && mapReq.containsKey("password")) {
                AccountType aType = AccountType.getTypeByString(loginType, AccountType.YzjPublicCloud);
                switch (aType) {
                    case YzjPublicCloud:
                        loginByUserInfo(ctx, mapReq);
                        break;
                    case SelfCreate:
                        loginByJDYun(ctx, mapReq);
                        break;
                    default:
                        loginByJDYun(ctx, mapReq);
                }
                logger.info("API-云之家请求登录成功。");
                return;
            }
            if (isOpenIDAllow() && mapReq.containsKey("openid")) {
                loginByOpenID(ctx, mapReq);
                logger.info("API-OPEN请求登录成功。");
                return;
            } else {
                ctx.writeError("1", "参数错误:形式应该为 用户账号、密码、租户代码、登陆类型和accountId。");
            }
        } catch (KDException e) {
            logger.error("API请求登录失败:" + e.getMessage());
            ctx.writeError("1", e.getMessage());
            return;
        } catch (Exception ex) {
            ctx.writeError("8", String.format("未知错误:%s", ExceptionUtils.getExceptionStackTraceMessage(ex)));
            logger.error("API请求登录失败:" + ex.getMessage());
            return;
        } finally {
            ctx.close();
        }
    }

    /**
     * Reads the OpenID switch from a system property. Boolean.valueOf returns true only for "true"
     * in any case, so a missing property, "yes" or "1" all leave OpenID login off.
     */
    public static boolean isOpenIDAllow() {
        boolean isAllow = false;
        if (System.getProperty(IS_OPEN_LOGIN_ALLOW) != null) {
            String allowString = System.getProperty(IS_OPEN_LOGIN_ALLOW);

            if (allowString != null) {
                try {
                    isAllow = Boolean.valueOf(allowString).booleanValue();
                } catch (Exception e) {
                }
            }
        }

        return isAllow;
    }

    /**
     * Looks up the ERP user by OpenID in the account resolved from accountId and the tenant, then
     * creates a session with the default timeout of that createNewSession overload. Only a success
     * value of exactly "0" in the user map is treated as "user not found". Errors are written to
     * the reply and then rethrown to loginByPassword.
     */
    private void loginByOpenID(ApiRequestContext ctx, Map<String, String> mpReq) throws Exception {
        String sOpenID = null;
        String tenantNo = null;
        try {
            sOpenID = mpReq.get("openid");
            tenantNo = RevProxyUtil.getTenantCode(ctx.getRequest());

            if (isSupportWayOfOldTenantId()) {
                tenantNo = mpReq.get("tenantid");
            }

            // Both the OpenID and the tenant must be non-null; an empty string still passes this
            // check.
            if ((sOpenID == null) || (tenantNo == null)) {
                logger.error("请求参数错误，应该为两个参数或者部分参数没有赋值。");
                ctx.writeError("1", "参数错误，参数需要以JSON格式传入，且包括指定的用户OpenID。");
                return;
            }

            String accountIdParameter = mpReq.get("accountId");
            Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantNo);

            Map<String, String> mpErpUser = LoginUserService.getErpUserInfo(currentCenter, sOpenID);
            String sessionid = null;
            if ("0".equals(mpErpUser.get("success"))) {
                logger.error(
                        String.format("无法获取租户中指定用户的登录信息，租户=%s,用户Openid=%s。", new Object[] {tenantNo, sOpenID}));
                ctx.writeError("6", "租户错误，租户无指定用户，无法登录。");
                return;
            }

            boolean isProd = true;
            sessionid = SessionUtils.createNewSession(ctx.getRequest(), ctx.getResponse(), currentCenter,
                    LoginLangUtils.getLoginLanguage(mpReq), NetAddressUtils.getRemoteHost(ctx.getRequest()), mpErpUser,
                    LoginClientEnum.API);
            // An empty session id is reported as code 7 and no token is returned.
            if (StringUtils.isEmpty(sessionid)) {
                logger.error("无法创建ERP系统的会话信息。");
                ctx.writeError("7", "登录错误，无法创建ERP系统的会话信息。");
                return;
            }
            Map<String, Object> mpERPLogin = new HashMap<>();
            mpERPLogin.put("success", Boolean.valueOf(true));
            mpERPLogin.put("error_code", "0");
            mpERPLogin.put("error_desc", "");
            mpERPLogin.put("access_token", sessionid);
            mpERPLogin.put("KERPSESSIONID", sessionid);

            ctx.writeSuccess(mpERPLogin);
        } catch (KDException e) {
            ErrorCode code = e.getErrorCode();
            ctx.writeError(code.getCode(), e.getMessage());
            throw e;
        } catch (Exception ex) {
            ctx.writeError("3", ExceptionUtils.getExceptionStackTraceMessage(ex));
            throw ex;
        }
    }

    /**
     * Legacy password login against the local user store. SelfCreateAuth must report success with
     * a known user type; then the ERP user is looked up by phone, then by user name, then by
     * email.
     */
    private void loginByJDYun(ApiRequestContext ctx, Map<String, String> mpReq) throws Exception {
        String sUserNum = null;
        String sPassword = null;
        String tenantId = null;

        try {

            sUserNum = mpReq.get("user");
            sPassword = mpReq.get("password");
            tenantId = RevProxyUtil.getTenantCode(ctx.getRequest());

            if (isSupportWayOfOldTenantId()) {
                tenantId = mpReq.get("tenantid");
            }

            Lang lang = LoginLangUtils.getLoginLanguage(mpReq);
            // Missing user or password is answered directly with code 1, and the method returns
            // without throwing.
            if (StringUtils.isEmpty(sUserNum) || StringUtils.isEmpty(sPassword)) {
                logger.error("请求参数错误，用户名、密码、租户必须全部输入。");
                ctx.writeError("1", "参数错误，参数需要以JSON格式传入，且包括用户名、密码。");
                return;
            }
            String accountIdParameter = (mpReq.get("accountId") != null) ? mpReq.get("accountId").toString() : "";
            Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);

            UserAuthResult uar = SelfCreateAuth.loginByUserAndPassword(sUserNum, sPassword, currentCenter);
            // Authentication fails when there is no result, when the user type is Unknown, or when
            // isSucess is false. The failure message comes from the result when it has one, and
            // from a generic text otherwise.
            if ((uar == null) || (uar.getUserType() == UserProperType.Unknown) || (!uar.isSucess())) {
                String resp = "系统中无法验证您的账号信息。";
                if ((uar != null) && !StringUtils.isEmpty(uar.getErrDesc())) {
                    resp = uar.getErrDesc();
                }
                throw new KDException(LoginErrorCode.loginBizException, new Object[] {resp});
            }

            // Each fallback runs only when the previous lookup returned an empty, non-null map.
            // For example, "alice" finds no phone match, which gives an empty map, so the
            // user-name lookup runs; a null result skips the remaining lookups and goes straight
            // to the "user not found" error.
            Map<String, String> userInfo = LoginUserService.getErpUserInfoByPhone(currentCenter, sUserNum, lang.name());

            if ((userInfo != null) && (userInfo.size() == 0)) {
                userInfo = LoginUserService.getErpUserInfoByUserName(currentCenter, sUserNum, lang.name());
            }

            if ((userInfo != null) && (userInfo.size() == 0)) {
                userInfo = LoginUserService.getErpUserInfoByEmail(currentCenter, sUserNum, lang.name());
            }

            if ((userInfo == null) || (userInfo.size() == 0)) {
                throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] {"参数错误，相应的用户不存在。"});
            }

            // Same registration and activation checks as in login: only an explicit Constants.NO
            // blocks the user.
            String register = userInfo.get("fisregisted");
            if (!StringUtils.isEmpty(register) && Constants.NO.equals(register)) {
                throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] {"用户没有注册，请先注册。"});
            }
            String factive = userInfo.get("fisactived");
            if (!StringUtils.isEmpty(factive) && Constants.NO.equals(factive)) {
                throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] {"用户没有激活，请先激活。"});
            }

            String sessionid = "";
            if (userInfo != null) {

                // This session uses createNewSession's default timeout, not the app-token timeout.
                sessionid = SessionUtils.createNewSession(ApiRequestContext.get().getRequest(),
                        ApiRequestContext.get().getResponse(), currentCenter, lang,
                        NetAddressUtils.getRemoteHost(ApiRequestContext.get().getRequest()), userInfo,
                        LoginClientEnum.API);

            }
            Map<String, Object> mpERPLogin = new HashMap<>();
            mpERPLogin.put("success", Boolean.valueOf(true));
            mpERPLogin.put("error_code", "0");
            mpERPLogin.put("error_desc", "");
            mpERPLogin.put("access_token", sessionid);
            mpERPLogin.put("KERPSESSIONID", sessionid);

            ctx.writeSuccess(mpERPLogin);
        } catch (KDException e) {
            logger.error(e);
            ErrorCode code = e.getErrorCode();
            ctx.writeError(code.getCode(), e.getMessage());
            return;
        } catch (Exception ex) {

            logger.error(ex);
            ctx.writeError("3", ExceptionUtils.getExceptionStackTraceMessage(ex));
            throw ex;
        }
    }

    /**
     * Returns the user map for a local-store password login instead of writing a reply. It works
     * like loginByJDYun but passes a UserAccount to SelfCreateAuth and builds the user map with
     * LoginUtils.getUserInfoByUserResult.
     */
    private Map<String, String> getByJDYun(ApiRequestContext ctx, Map<String, String> mpReq) throws Exception {
        String sUserNum = null;
        String sPassword = null;
        String tenantId = null;

        try {

            sUserNum = mpReq.get("user");
            sPassword = mpReq.get("password");
            tenantId = RevProxyUtil.getTenantCode(ctx.getRequest());

            if (isSupportWayOfOldTenantId()) {
                tenantId = mpReq.get("tenantid");
            }

            Lang lang = LoginLangUtils.getLoginLanguage(mpReq);
            // Missing credentials are thrown with an ad-hoc ErrorCode "1", so the caller's reply
            // carries code 1.
            if (StringUtils.isEmpty(sUserNum) || StringUtils.isEmpty(sPassword)) {
                logger.error("请求参数错误，用户名、密码、租户必须全部输入。");
                throw new KDException(
                        new ErrorCode("1", "参数错误，参数需要以JSON格式传入，且包括用户名、密码。"),
                        new Object[] {});
            }
            String accountIdParameter = (mpReq.get("accountId") != null) ? mpReq.get("accountId").toString() : "";
            Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);
            UserAccount userAccount = new UserAccount(sUserNum, sPassword);

            UserAuthResult uar = SelfCreateAuth.loginByUserAndPassword(userAccount, currentCenter);
            if ((uar == null) || (uar.getUserType() == UserProperType.Unknown) || (!uar.isSucess())) {
                String resp = "系统中无法验证您的账号信息。";
                if ((uar != null) && !StringUtils.isEmpty(uar.getErrDesc())) {
                    resp = uar.getErrDesc();
                }
                throw new KDException(LoginErrorCode.loginBizException, new Object[] {resp});
            }
            // The authenticated user from the result, converted to text, is both logged and used
            // to build the user map.
            String user = String.valueOf(uar.getUser());
            logger.info(String.format("用户%s登录默认租户。", new Object[] {user}));

            return LoginUtils.getUserInfoByUserResult(lang, currentCenter, uar, user);
        } catch (KDException e) {
            logger.error(e);
            ErrorCode code = e.getErrorCode();
            throw e;
        } catch (Exception ex) {

            logger.error(ex);
            ctx.writeError("3", ExceptionUtils.getExceptionStackTraceMessage(ex));
            throw ex;
        }
    }

    /*
     * 基于用户登录的云端登录接口
     * 1、先调用云端接口获取云之家access_token，用户uid
     * 2、用uid，租户获取租户中的用户信息
     * 3、调用SessionUtils.createNewSession接口获取session
     */
    private void loginByUserInfo(ApiRequestContext ctx, Map<String, String> mpReq) throws Exception {
        String sUserNum = null;
        String sPassword = null;
        String tenantId = null;
        try {

            sUserNum = mpReq.get("user");
            sPassword = mpReq.get("password");
            tenantId = RevProxyUtil.getTenantCode(ctx.getRequest());

            if (isSupportWayOfOldTenantId()) {
                tenantId = mpReq.get("tenantid");
            }

            Lang lang = LoginLangUtils.getLoginLanguage(mpReq);
            // Missing user or password is answered with code 1 right away, and the method returns
            // without throwing.
            if (StringUtils.isEmpty(sUserNum) || StringUtils.isEmpty(sPassword)) {
                logger.error("请求参数错误，应该为三个参数或者部分参数没有赋值。");
                ctx.writeError("1", "参数错误，参数需要以JSON格式传入，且包括指定的用户账号、密码。");
                return;
            }

            // A failed token exchange returns a map with success false and its own error_code and
            // error_desc. That map is sent as is through writeSuccess, so the client reads the
            // failure from those fields.
            Map<String, Object> mpYTXZ = getYTXZAccessToken(sUserNum, sPassword);
            if (!((Boolean) mpYTXZ.get("success")).booleanValue()) {
                logger.error("无法获取云通行证,返回的Map为空。");
                ctx.writeSuccess(mpYTXZ);
                return;
            }
            String sAccessToken = mpYTXZ.get("access_token").toString();
            // uid must be numeric text; it is parsed only after success is confirmed, because the
            // failure maps hold a "0" placeholder.
            long userid = Long.parseLong(mpYTXZ.get("uid").toString());

            Map<String, Object> mpUserLogininfo = getUserLoginInfo(sAccessToken, userid, tenantId);

            String sessionid = null;
            // A failed user lookup is passed to the client the same way, as its success-false map.
            if (!((Boolean) mpUserLogininfo.get("success")).booleanValue()) {
                logger.error(String.format("无法获取租户中指定用户的登录信息，租户=%s,用户=%s。",
                        new Object[] {tenantId, Long.valueOf(userid)}));
                ctx.writeSuccess(mpUserLogininfo);
                return;
            }

            String accountIdParameter = mpReq.get("accountId");
            Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);

            // The userinfo entry holds the string map from LoginUserService, which is why it can
            // be cast for createNewSession.
            sessionid = SessionUtils.createNewSession(ctx.getRequest(), ctx.getResponse(), currentCenter, lang,
                    NetAddressUtils.getRemoteHost(ctx.getRequest()),
                    (Map<String, String>) mpUserLogininfo.get("userinfo"), LoginClientEnum.API);
            if (StringUtils.isEmpty(sessionid)) {
                logger.error("无法创建ERP系统的会话信息。");
                ctx.writeError("7", "无法创建ERP系统的会话信息。");
                return;
            }
            Map<String, Object> mpERPLogin = new HashMap<>();
            mpERPLogin.put("success", Boolean.valueOf(true));
            mpERPLogin.put("error_code", "0");
            mpERPLogin.put("error_desc", "");
            mpERPLogin.put("access_token", sessionid);
            mpERPLogin.put("KERPSESSIONID", sessionid);

            ctx.writeSuccess(mpERPLogin);
        } catch (KDException e) {
            ErrorCode code = e.getErrorCode();
            ctx.writeError(code.getCode(), e.getMessage());
            throw e;
        } catch (Exception ex) {
            ctx.writeError("3", ExceptionUtils.getExceptionStackTraceMessage(ex));
            throw ex;
        }
    }

    /**
     * Variant of loginByUserInfo for the app-token path: it throws a KDException for each failure
     * and returns the tenant's user map from getNewUserLoginInfo instead of writing a reply.
     */
    private Map<String, String> getByUserInfo(ApiRequestContext ctx, Map<String, String> mpReq) throws Exception {
        String sUserNum = null;
        String sPassword = null;
        String tenantId = null;
        try {

            sUserNum = mpReq.get("user");
            sPassword = mpReq.get("password");
            tenantId = RevProxyUtil.getTenantCode(ctx.getRequest());

            if (isSupportWayOfOldTenantId()) {
                tenantId = mpReq.get("tenantid");
            }

            if (StringUtils.isEmpty(sUserNum) || StringUtils.isEmpty(sPassword)) {
                logger.error("请求参数错误，应该为三个参数或者部分参数没有赋值。");
                throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] {"参数错误，参数需要以JSON格式传入，且包括指定的用户账号、密码。"});
            }

            // When the token exchange fails, the whole failure map is logged to help diagnose the
            // remote reply before the parameter error is thrown.
            Map<String, Object> mpYTXZ = getYTXZAccessToken(sUserNum, sPassword);
            if (!((Boolean) mpYTXZ.get("success")).booleanValue()) {
                logger.error("无法获取云通行证,返回的Map为空。");
                logger.error("云之家返回内容");
                logger.error(mpYTXZ.toString());
                throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] {"无法获取云通行证,返回的Map为空。"});
            }
            String sAccessToken = mpYTXZ.get("access_token").toString();
            long userid = Long.parseLong(mpYTXZ.get("uid").toString());

            return getNewUserLoginInfo(sAccessToken, userid, tenantId);
        } catch (KDException e) {
            logger.error(e);
            ErrorCode code = e.getErrorCode();
            throw e;
        } catch (Exception ex) {
            logger.error(ex);
            throw ex;
        }
    }

    /**
     * Exchanges user name and password for a passport access token. It sends a form-encoded POST
     * to the YTXZHost property plus "/auth/user/access_token", with the client id and secret taken
     * from system properties. The result map always has success, error_code, error_desc,
     * access_token and uid, so callers can check success before reading the rest.
     */
    private Map<String, Object> getYTXZAccessToken(String userNum, String password) throws Exception {
        Map<String, Object> mpYTXZ = new HashMap<>();
        String ytxzHost = System.getProperty("YTXZHost");
        String ytxzClient_ID = System.getProperty("YTXZClient_ID");
        String ytxzClient_Secret = System.getProperty("YTXZClient_Secret");

        //只接受form的方式提交请求
        Map<String, String> mpHeader = new HashMap<>();
        // The endpoint accepts only form submissions, so the body map is sent form-encoded and not
        // as JSON.
        mpHeader.put("Content-Type", "application/x-www-form-urlencoded");

        Map<String, Object> mpBody = new HashMap<>();
        mpBody.put("username", userNum);
        mpBody.put("password", password);
        mpBody.put("client_id", ytxzClient_ID);
        mpBody.put("client_secret", ytxzClient_Secret);

        String sURL = ytxzHost + "/" + "auth/user/access_token";

        logger.info("开始获取登陆用户的云通行证AccessToken。");

        String jsonTxzAccessToken = HttpClientUtils.post(sURL, mpHeader, mpBody);
        // A blank reply, whether the remote call failed or no body came back, is reported as code
        // 3 with an empty token and uid "0".
        if (StringUtils.isBlank(jsonTxzAccessToken)) {
            logger.error("无法获取云通行证AccessToken。");
            mpYTXZ.put("success", Boolean.valueOf(false));
            mpYTXZ.put("error_code", "3");
            mpYTXZ.put("error_desc", "无法获取云通行证AccessToken，原因：远程服务不可用，或者用户名与密码不匹配。");
            mpYTXZ.put("access_token", "");
            mpYTXZ.put("uid", "0");

            return mpYTXZ;
        }
        AccessTokenInfo ati = JSONUtils.cast(jsonTxzAccessToken, AccessTokenInfo.class, true);
        // Success requires a parsed reply, a data section and errcode 0; any other case falls
        // through to the same code-3 failure map.
        if ((ati != null) && (ati.getData() != null) && (ati.getErrcode() == 0)) {
            logger.info("获取登陆用户的云通行证AccessToken和用户唯一账号Uid成功。");
            mpYTXZ.put("success", Boolean.valueOf(true));
            mpYTXZ.put("error_code", "0");
            mpYTXZ.put("error_desc", "");
            mpYTXZ.put("access_token", ati.getData().getAccess_token());
            mpYTXZ.put("uid", ati.getData().getUid());
        } else {
            logger.error("无法获取云通行证AccessToken。");
            mpYTXZ.put("success", Boolean.valueOf(false));
            mpYTXZ.put("error_code", "3");
            mpYTXZ.put("error_desc", "无法获取云通行证AccessToken，原因：远程服务不可用，或者用户名与密码不匹配。");
            mpYTXZ.put("access_token", "");
            mpYTXZ.put("uid", Integer.valueOf(0));

            return mpYTXZ;
        }

        return mpYTXZ;
    }

    /**
     * Checks the orgs the passport user belongs to, then loads the ERP user whose id is the
     * passport uid. The account is resolved from the tenant with an empty accountId. The reply is
     * a status map whose userinfo entry holds the ERP user map on success and null otherwise, with
     * code 5 for an orgs failure and code 6 for a missing user.
     */
    private Map<String, Object> getUserLoginInfo(String accessToken, long userID, String tenantID) throws Exception {
        Map<String, Object> mpUserAccessToken = new HashMap<>();
        String ytxzHost = System.getProperty("YTXZHost");

        // The access token is sent as the access_token query parameter of a GET request to the
        // same host.
        String sURL = ytxzHost + "/" + "passport/user/orgs" + "?access_token=" + accessToken;

        String jsonTxzUserOrgs = HttpUtils.request(sURL, "GET", null);

        if (StringUtils.isBlank(jsonTxzUserOrgs)) {
            logger.error("无法获取用户加入的的云之家工作圈。");
            mpUserAccessToken.put("success", Boolean.valueOf(false));
            mpUserAccessToken.put("error_code", "5");
            mpUserAccessToken.put("error_desc",
                    "无法获取用户加入的云之家工作圈。");
            mpUserAccessToken.put("access_token", "");
            mpUserAccessToken.put("userinfo", null);

            return mpUserAccessToken;
        }

        UserOrgsInfo orgsInfo = JSONUtils.cast(jsonTxzUserOrgs, UserOrgsInfo.class, true);
        if ((orgsInfo != null) && (orgsInfo.getData() != null) && (orgsInfo.getErrcode() == 0)) {
            List<String> lstUserWG = new ArrayList<>();
            if (orgsInfo.getData().size() > 0) {
                for (UserOrgsInfo.Data data : orgsInfo.getData()) {
                    lstUserWG.add(data.getEid());
                }
                logger.info("获取登陆用户的云之家工作圈成功，等待获取指定租户的用户信息。");
            }

            String accountIdParameter = "";
            Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantID);
            Map<String, String> mpErpUser = LoginUserService.getErpUserInfo(currentCenter, userID);
            // A null or empty user map and a map whose success value is not "1" both give code 6,
            // so a user is accepted only when the lookup explicitly reports success.
            if (mpErpUser == null || mpErpUser.size() == 0) {
                mpUserAccessToken.put("success", Boolean.valueOf(false));
                mpUserAccessToken.put("error_code", "6");
                mpUserAccessToken.put("error_desc",
                        "无法获得指定租户中的用户信息。");
                mpUserAccessToken.put("access_token", "");
                mpUserAccessToken.put("userinfo", null);
                logger.error(
                        "获取登陆用户的云之家工作圈成功，但是无法获得租户中此用户的完整信息。");
                return mpUserAccessToken;
            }

            if ("1".equalsIgnoreCase(mpErpUser.get("success"))) {
                mpUserAccessToken.put("success", Boolean.valueOf(true));
                mpUserAccessToken.put("error_code", Integer.valueOf(0));
                mpUserAccessToken.put("error_desc", "");
                mpUserAccessToken.put("access_token", "");
                mpUserAccessToken.put("userinfo", mpErpUser);
                logger.info("获取登陆用户的云之家工作圈成功，且获取了租户中用户的完整信息。");
            } else {
                mpUserAccessToken.put("success", Boolean.valueOf(false));
                mpUserAccessToken.put("error_code", "6");
                mpUserAccessToken.put("error_desc",
                        "无法获得指定租户中的用户信息。");
                mpUserAccessToken.put("access_token", "");
                mpUserAccessToken.put("userinfo", null);
                logger.error(
                        "获取登陆用户的云之家工作圈成功，但是无法获得租户中用户的完整信息。");
            }
            return mpUserAccessToken;
        }
        // Reached when the orgs reply could not be parsed, has no data or carries a non-zero
        // errcode.
        logger.error("获取登陆用户加入的云之家工作圈失败。");
        mpUserAccessToken.put("success", Boolean.valueOf(false));
        mpUserAccessToken.put("error_code", "5");
        mpUserAccessToken.put("error_desc",
                "获取登陆用户加入的云之家工作圈失败。");
        mpUserAccessToken.put("access_token", "");
        mpUserAccessToken.put("userinfo", null);

        return mpUserAccessToken;
    }

    /**
     * Same lookup as getUserLoginInfo, but each failure is thrown as a KDException with ErrorCode
     * 5 or 6, and on success the ERP user map itself is returned, so getPasswordResult can use it
     * directly.
     */
    private Map<String, String> getNewUserLoginInfo(String accessToken, long userID, String tenantID) throws Exception {
        Map<String, String> mpUserAccessToken = new HashMap<>();
        String ytxzHost = System.getProperty("YTXZHost");

        String sURL = ytxzHost + "/" + "passport/user/orgs" + "?access_token=" + accessToken;

        String jsonTxzUserOrgs = HttpUtils.request(sURL, "GET", null);

        if (StringUtils.isBlank(jsonTxzUserOrgs)) {
            logger.error("无法获取用户加入的的云之家工作圈。");
            throw new KDException(
                    new ErrorCode("5", "无法获取用户加入的云之家工作圈。"),
                    new Object[] {});
        }

        UserOrgsInfo orgsInfo = JSONUtils.cast(jsonTxzUserOrgs, UserOrgsInfo.class, true);
        if ((orgsInfo != null) && (orgsInfo.getData() != null) && (orgsInfo.getErrcode() == 0)) {
            List<String> lstUserWG = new ArrayList<>();
            if (orgsInfo.getData().size() > 0) {
                for (UserOrgsInfo.Data data : orgsInfo.getData()) {
                    lstUserWG.add(data.getEid());
                }
                logger.info("获取登陆用户的云之家工作圈成功，等待获取指定租户的用户信息。");
            }

            String accountIdParameter = "";
            Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantID);
            Map<String, String> mpErpUser = LoginUserService.getErpUserInfo(currentCenter, userID);
            if (mpErpUser == null || mpErpUser.size() == 0) {
                logger.error("获取登陆用户的云之家工作圈成功，但是无法获得租户中此用户的完整信息。");
                throw new KDException(
                        new ErrorCode("6", "无法获得指定租户中的用户信息。"),
                        new Object[] {});
            }

            // The success flag is compared to "1" ignoring case; any other value, or none, is
            // thrown as code 6.
            if ("1".equalsIgnoreCase(mpErpUser.get("success"))) {
                logger.info("获取登陆用户的云之家工作圈成功，且获取了租户中用户的完整信息。");
                return mpErpUser;
            } else {
                logger.error("获取登陆用户的云之家工作圈成功，但是无法获得租户中用户的完整信息。");
                throw new KDException(
                        new ErrorCode("6",
                                "获取登陆用户的云之家工作圈成功，但是无法获得租户中用户的完整信息。"),
                        new Object[] {});
            }

        }
        // Reached only when the orgs reply fails to parse, has no data or has a non-zero errcode;
        // it is reported as code 5.
        logger.error("获取登陆用户加入的云之家工作圈失败。");
        throw new KDException(
                new ErrorCode("5", "获取登陆用户加入的云之家工作圈失败。"),
                new Object[] {});
    }
}
