/*
 * Handles the HTTP login endpoints: password login with an optional SMS factor and verify code, a
 * separate management-console login, QR-code scan login through the public-cloud or private-cloud
 * Yzj services, share-link redirects, and IM key data for a signed-in session. For password login,
 * `login` checks the request, resolves the tenant's `Account`, picks a `LoginUserAuth` bean by
 * `AccountType`, and applies lock and error-count rules. It then hands off to
 * `loginFromDefaultTenant`, which creates the session and writes a JSON reply with a redirect and
 * any pending-action flags. For QR login, a token is issued into `CacheLoginData` by `yzjQRlogin`,
 * filled with a scan ticket by `updateLoginStatus`, and read back by `yzjQRloginPoll`, which opens
 * the session. Most endpoints catch their own failures and turn them into a JSON error body
 * through `LoginUtils.getLoginResponse`, so callers see errors as a response rather than as an
 * exception.
 */
package kd.bos.login.actions;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.Key;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.tenant.AccountType;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.PrivateCloudModel;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.thirdauth.LoginUserAuth;
import kd.bos.login.thirdauth.UserAccount;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.thirdauth.impl.MCLoginAuth;
import kd.bos.login.thirdauth.impl.SelfCreateAuth;
import kd.bos.login.thirdauth.impl.YzjPrvCloudAuth;
import kd.bos.login.thirdauth.impl.YzjPubCloudAuth;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.user.MCLoginUserService;
import kd.bos.login.user.PswStrategyService;
import kd.bos.login.utils.AgentUtil;
import kd.bos.login.utils.BeanUtils;
import kd.bos.login.utils.Constants;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.MessageUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.StrategeUtils;
import kd.bos.util.StringUtils;
import kd.bos.login.yunzhijia.YunzhijiaAppContext;
import kd.bos.login.yunzhijia.lightapp.YunzhijiaTicketService;
import kd.bos.login.yunzhijia.qrcode.YzjQRCodeService;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionKeys;
import kd.bos.tenant.TenantInfo;
import kd.bos.url.UrlService;
import kd.bos.util.EncryptUtils;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.codec.binary.Base64;

public class LoginAction {

	private static Log logger = LogFactory.getLog(LoginAction.class);

	/**
	 * These class names are used as bean keys for `BeanUtils.getBean`; the matching
	 * `LoginUserAuth` implementation is chosen in `login` from the request's `AccountType`, and
	 * `plugin_MC` in `loginByMC`.
	 */
	private static final String plugin_YunzhijiaPublic = YzjPubCloudAuth.class.getName();

	private static final String plugin_YunzhijiaPrivate = YzjPrvCloudAuth.class.getName();

	private static final String plugin_SelfCreate = SelfCreateAuth.class.getName();

	private static final String plugin_MC = MCLoginAuth.class.getName();

	/**
	 * Placeholder in the `YZJQRCallbackURL` system property; `publicQRLogin` replaces it with the
	 * request's tenant alias.
	 */
	private static final String keyword_tenantCode = "{tenantCode}";

	/**
	 * Compared with the decrypted password only after authentication succeeds; a match makes the
	 * client change the initial password instead of receiving a session.
	 */
	private static final String DEFAULT_PASSWORD = "123456";

	private static final String YZJPCD_XTHOST = "yzjpcd_XtHost";

	private static final String YZJPCD_MID = "yzjpcd_mid";

	private static final String YZJPCD_APPID = "yzjpcd_appid";

	private static final String YZJPCD_SECURET = "yzjpcd_securet";

	private static final String RESET_URL = "login-account.html#reset-pwd";

	private static String CACHE_URL_KEY = "";
	
	/**
	 * Lifetime given to `CacheLoginData` for a freshly issued private-cloud QR token, and also
	 * sent to the client as `interval` in the `privateQRLogin` reply.
	 */
	private static int EXPIRE_TIME = 60;
	
	/**
	 * Evaluates to 300; this lifetime replaces `EXPIRE_TIME` once a scan stores its ticket under
	 * the token, so the ticket stays readable for polling after the initial window.
	 */
	private static int SESSION_EXPIRE_TIME = 60 * 5;

	private static String YES = "1";

	/**
	 * Besides marking a `success` flag of "0", `NO` is the placeholder cached for a private-cloud
	 * QR token that has not been scanned; `privateCloudLoginPoll` treats it like an empty ticket.
	 */
	private static String NO = "0";

	/**
	 * Database-style flags compared against user-info fields such as `fisregisted`, `fisactived`
	 * and `success`; `DB_NO` is also the default `forgid` when the user row has none.
	 */
	private static final String DB_NO = "0";
	private static final String DB_YES = "1";

	/**
	 * Builds the private-cloud settings from system properties named after the tenant, e.g. tenant
	 * "t1" reads `t1_mid`, `t1_appid`, `t1_securet`, `t1_XtHost` and `t1_WBHost`. A new model is
	 * returned on each call, and a property that is not set leaves its field null.
	 */
	private PrivateCloudModel getPrivateConfig(String tenant) {
		PrivateCloudModel model = null;
		if (model == null) {
			model = new PrivateCloudModel();
			model.setMid(System.getProperty(tenant + "_mid"));
			model.setAppId(System.getProperty(tenant + "_appid"));
			model.setSecuret(System.getProperty(tenant + "_securet"));
			model.setXtHost(System.getProperty(tenant + "_XtHost"));
			model.setWbHost(System.getProperty(tenant + '_' + "WBHost"));
		}
		return model;
	}

	/**
	 * 获取二维码
	 */
	@SuppressWarnings("unchecked")
	public void getQRCode(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Acts only when a `token` parameter is present, and then writes a 200×200 PNG QR image
		// straight to the response output stream rather than JSON. The encoded URL points at
		// `updateLoginStatus.do` with the tenant's mid, appid and the token, so scanning the image
		// calls back into this class. `privateQRLogin` hands this endpoint's address to the
		// client.
		String mid = "";
        String appId = "";
        String token = request.getParameter("token");
		if (!StringUtils.isEmpty(token)) {
			// With no tenant alias or no private-cloud model the method returns without writing
			// any body.
			String tenantAlias = RevProxyUtil.getTenantCode(request);
			if (StringUtils.isEmpty(tenantAlias)) {
				logger.error("@QR非法访问");
				return;
			}
			PrivateCloudModel model = getPrivateConfig(tenantAlias);
            if (model == null) {
                logger.error("@QR 私有云配置不正确");
                return;
            }
            mid = model.getMid();
            appId = model.getAppId();
			// Example: with a context path of "ctx/", mid "M", appid "A" and token "T", this
			// yields "ctx/auth/updateLoginStatus.do?mid=M&appid=A&token=T".
			StringBuilder urlBF = getPrefix(request);
			urlBF.append("auth/updateLoginStatus.do?mid=").append(mid).append("&appid=").append(appId).append("&token=")
					.append(token);
			if (logger.isDebugEnabled()) {
				logger.debug("urlBF=" + urlBF.toString());
			}
			// 生成二维码
			Hashtable hints = new Hashtable();
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			// Margin 0 drops the quiet zone around the symbol, so the 200×200 image is filled by
			// the code itself.
			hints.put(EncodeHintType.MARGIN, "0");
			BitMatrix matrix = null;
			try {
				matrix = new MultiFormatWriter().encode(urlBF.toString(), BarcodeFormat.QR_CODE, 200, 200,
						(Map<EncodeHintType, ?>) hints);
			} catch (WriterException e) {
				logger.error(e);
			}
			MatrixToImageWriter.writeToStream(matrix, "png", response.getOutputStream());
		}
	}
	
	/**
	 * Builds the address of the external QR login page and returns it as `{"redirectUrl": ...}`.
	 * The base comes from `YunzhijiaTicketService.getQRCodeURL()`, followed by a fixed `state`
	 * value and a `redirect_uri` that sends the scan back to `updateLoginStatus.do` with the token
	 * and, when given, the accountId. An empty token writes nothing. Failures are returned as a
	 * login JSON error instead of being thrown.
	 */
	public void getQRURL(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String token = request.getParameter("token");
		try {
            if (!StringUtils.isEmpty(token)) {
        		String accountIdParameter = request.getParameter("accountId");
                StringBuilder urlBF = getPrefix(request);
                urlBF.append("auth/updateLoginStatus.do?").append("token=").append(token);
                if (StringUtils.isNotEmpty(accountIdParameter)) {
                	urlBF.append("&accountId=").append(accountIdParameter);
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("urlBF=" + urlBF.toString());
                }
                Map<String, Object> returnMap = new HashMap<>();
                StringBuilder sb = new StringBuilder(YunzhijiaTicketService.getQRCodeURL());
                sb.append("&state=" + "123456");
                // The callback is URL-encoded because it carries its own query string; left raw,
                // its `&accountId=` would be read as a parameter of the outer URL.
                sb.append("&redirect_uri=").append(URLEncoder.encode(urlBF.toString(), "UTF-8"));
                returnMap.put("redirectUrl", sb.toString());
                String sJson = JSONUtils.toString(returnMap);
    			ActionUtil.writeResponseJson(response, sJson);
            }
        } catch (KDException ex) {
        	logger.error(ex);
            // A `KDException` keeps its own error code in the reply, while any other exception
            // below is reported under `loginBizException` with a generic message prefix.
            ErrorCode code = ex.getErrorCode();
            String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
			ActionUtil.writeResponseJson(response, resp);
        } catch (Exception e) {
        	logger.error(e);
        	KDException kdException = new KDException(LoginErrorCode.loginBizException, "系统错误，请联系系统管理员\n" + e.getMessage()) ;
        	String resp = LoginUtils.getLoginResponse(String.valueOf(kdException.getErrorCode().getCode()), kdException.getMessage());
			ActionUtil.writeResponseJson(response, resp);
        }
	}

	/**
	 * Returns `{"fileServerUrl": ...}`, taken from `UrlService.getImageFullUrl` with an empty
	 * relative path so that only the image server's base address is reported.
	 */
	@SuppressWarnings("unchecked")
	public void getFileServerUrl(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String fileServerUrl = UrlService.getImageFullUrl("");
		Map<String, Object> responseResult = new HashMap<String, Object>();
		responseResult.put("fileServerUrl", fileServerUrl);
		ActionUtil.writeResponseJson(response, JSONUtils.toString(responseResult));
	}

	/**
	 * Delegates rendering of the verify-code image and its bookkeeping entirely to
	 * `LoginUtils.getVerifyCode`.
	 */
	public void getVerifyCode(HttpServletRequest request, HttpServletResponse response) throws IOException {
		LoginUtils.getVerifyCode(request, response);
	}

	/**
	 * The management-console login reads the account id from the `mc.accountid` system property
	 * instead of from a request parameter.
	 */
	private String getConfigureAccountId() {
		return System.getProperty("mc.accountid");
	}

	/**
	 * 云管控注册用户登录接口
	 * 
	 * @param servletRequest
	 * @param servletResponse
	 */
	private void loginByMC(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
		// Console login: checks that the request is a POST, decrypts the password, resolves the
		// account from the configured id and the proxied tenant code, and authenticates through
		// the `MCLoginAuth` bean. It then loads the user from `MCLoginUserService`, creates a WEB
		// session and replies with a console redirect. The verify-code step that `login` runs is
		// not applied here. Every failure is written to the response as JSON, and an `IOException`
		// while writing that reply is only logged, because the method declares no checked
		// exceptions.
		try {
			LoginUtils.forcePOSTSubmitCheck(servletRequest);

			Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
			String userName = servletRequest.getParameter(Constants.LOGIN_USER_KEY);
			String userPassword = LoginUtils.getDecryptedPassword(servletRequest);
			UserAccount user = new UserAccount(userName, userPassword);
			LoginUserAuth lua = null;
			UserAuthResult uar = null;
			Account currentCenter = null;
			boolean needResetInitialPassword = false;
			String tenantId = RevProxyUtil.getTenantCode(servletRequest);
			String accountId = getConfigureAccountId();

			currentCenter = AccountUtils.getCorrectAccount(accountId, tenantId);
			// Tenants whose account lists the third-party source type are refused here, since they
			// sign in through their own SSO.
			if (LoginUtils.hasPrevilige(AccountType.ThridParty.toString(), currentCenter.getAllSourceTypes())) {
				throw new KDException(LoginErrorCode.loginBizException,
						String.format("租户[%s]为第三方SSO登录方式，无法使用金蝶云统一登录入口。", tenantId));
			}

			lua = (LoginUserAuth) BeanUtils.getBean(plugin_MC);

			if (lua == null) {
				throw new KDException(LoginErrorCode.loginBizException,
						String.format("用户登录方式没有正确选择，无法提供用户验证服务."));
			}

			uar = lua.userAuthrize(user, currentCenter);

			// 不存在
			if (uar == null || uar.getUserType() == UserProperType.Unknown || !uar.isSucess()) {
				String resp = "系统中无法验证您的账号信息";
				if (uar != null && !kd.bos.util.StringUtils.isEmpty(uar.getErrDesc())) {
					resp = uar.getErrDesc();
				}
				// 账号不存在也需要登录次数增加，禁止暴力破解。
				StrategeUtils.addOne4PasswordErrorTimes(user.getAccount(), currentCenter);
				throw new KDException(LoginErrorCode.loginBizException, resp);
			}

			Map<String, String> userInfo = MCLoginUserService.getUserInfo(currentCenter, user.getAccount());
			if (userInfo != null) {
				// When the user row has no `forgid`, "0" is stored so that session creation always
				// finds an org id.
				String userorgId = userInfo.containsKey("forgid") ? userInfo.get("forgid") : DB_NO;
				userInfo.put("forgid", userorgId);

				SessionUtils.createNewSession(servletRequest, servletResponse, currentCenter, lang,
						NetAddressUtils.getRemoteHost(servletRequest), userInfo, LoginClientEnum.WEB);
				// The redirect falls back to the management console when it is empty or points
				// outside this environment. Otherwise any `pc_main_console` in it becomes
				// `mc_main_console`, e.g. "index.html?formId=pc_main_console" becomes
				// "index.html?formId=mc_main_console".
				String redirect = servletRequest.getParameter("redirect");
				if (StringUtils.isEmpty(redirect)) {
					redirect = "index.html?&formId=mc_main_console#/dform?formId=mc_main_console";
				} else if (!LoginUtils.isSelfEnvironment(redirect, servletRequest)) {
					redirect = "index.html?&formId=mc_main_console#/dform?formId=mc_main_console";
				} else {
					redirect = redirect.replaceAll("pc_main_console", "mc_main_console");
				}
				
				Map<String, Object> map = new HashMap<>();
				// A successful reply carries `errorcode` 0, the redirect, and the user name
				// exactly as the request sent it.
				map.put("errorcode", 0);
				map.put("RedirectURL", redirect);
				map.put("username", userName);
				String result = JSONUtils.toString(map);
				ActionUtil.writeResponseJson(servletResponse, result);
			} else {
				throw new KDException(LoginErrorCode.loginBizException, "您的账号在系统中不存在!");
			}
		} catch (KDException ex) {
			logger.error(ex);
			ErrorCode code = ex.getErrorCode();
			try {
				String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
				ActionUtil.writeResponseJson(servletResponse, resp);
			} catch (IOException e) {
				logger.error(e);
			}

		} catch (Exception e) {
			logger.error(e);
			KDException kdException = new KDException(LoginErrorCode.loginBizException, "系统错误，请联系系统管理员\n" + e.getMessage());
			try {
				String resp = LoginUtils.getLoginResponse(String.valueOf(kdException.getErrorCode().getCode()),
						kdException.getMessage());
				ActionUtil.writeResponseJson(servletResponse, resp);
			} catch (IOException ex) {
				logger.error(ex);
			}
		}

	}

	/**
	 * 用户登录接口
	 * 
	 * @param servletRequest
	 * @param servletResponse
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void login(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws Exception {
		// Password login. The "mc" system type is routed to `loginByMC`. Otherwise the flow checks
		// the verify code or SMS factor, resolves the tenant and account, checks the requested
		// user-source type, and authenticates with the matching plugin. It then applies the lock
		// and error-count strategy and finally calls `loginFromDefaultTenant`. Every `KDException`
		// becomes a JSON error with its own code, and any other exception becomes a generic
		// business error.
		try {
			String systemType = servletRequest.getParameter("systemType");
			if ("mc".equals(systemType)) {
				loginByMC(servletRequest, servletResponse);
				return;
			}
			String tenantId = RevProxyUtil.getTenantCode(servletRequest);
			// The image verify code is skipped only when the tenant needs the SMS factor and an
			// `smsCode` was sent; otherwise a false result from `proveVerifyCode` ends the request
			// here without any further reply from this method.
			if (!(LoginUtils.getIsNeedFactor(tenantId) && StringUtils.isNotEmpty(servletRequest.getParameter("smsCode")))) {
				if (!LoginUtils.proveVerifyCode(servletRequest, servletResponse)) {
					return;
				}
			}
			
			// The POST-only check runs after the verify-code step, so a verify-code rejection
			// comes before it.
			LoginUtils.forcePOSTSubmitCheck(servletRequest);

			Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
			String userName = servletRequest.getParameter(Constants.LOGIN_USER_KEY);
			String userPassword = LoginUtils.getDecryptedPassword(servletRequest);
			UserAccount user = new UserAccount(userName, userPassword);

			LoginUserAuth lua = null;
			UserAuthResult uar = null;
			Account currentCenter = null;
			boolean needResetInitialPassword = false;

			// `getDefaultTenant` returns its argument unchanged, so the empty-tenant check below
			// still applies to the header value.
			tenantId = getDefaultTenant(tenantId);
			logger.info(String.format("LoginAction.login(headerTenantId=%s)", tenantId));

			String accountIdParameter = servletRequest.getParameter("accountId");
			// With the SMS factor on, every user except "administrator" must exist. The code
			// cached under "resetpwd" for this user name must equal `smsCode`, and a missing
			// cached code fails as well.
			if (LoginUtils.getIsNeedFactor(tenantId)) {
				if (!"administrator".equals(userName)) {
					// 判断登录用户是否存在
					boolean isOk = LoginUserService.checkUserExisting(tenantId, accountIdParameter, userName);
					if (!isOk) {
						throw new KDException(LoginErrorCode.loginBizException,
								String.format("用户在系统中不存在。", userName));
					}
				}

				String code = CacheLoginData.getAttribute("resetpwd", userName);
				String mobileCode = servletRequest.getParameter("smsCode");
				if (StringUtils.isNotEmpty(code)) {
					if (!code.equals(mobileCode)) {
						throw new KDException(LoginErrorCode.loginBizException,
								String.format("手机验证码不正确或已经过期。", userName));
					}
				}else{
					throw new KDException(LoginErrorCode.loginBizException,
							String.format("手机验证码不正确或者已经过期。", userName));
				}
			}
			if (StringUtils.isEmpty(tenantId)) {
				throw new KDException(LoginErrorCode.loginBizException, "没有获得租户!非法操作!");
			}
			logger.info(String.format("LoginAction.login(accountIdParameter=%s)", accountIdParameter));
			// The account is resolved from the optional `accountId` parameter together with the
			// tenant; an account without an id is rejected just below.
			currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);
			if (LoginUtils.hasPrevilige(AccountType.ThridParty.toString(), currentCenter.getAllSourceTypes())) {
				throw new KDException(LoginErrorCode.loginBizException,
						String.format("租户[%s]为第三方SSO登录方式，无法使用金蝶云统一登录入口。", tenantId));
			}
			// 上下文没有数据中心数据,则直接报错
			if (StringUtils.isEmpty(currentCenter.getAccountId())) {
				throw new KDException(LoginErrorCode.loginBizException, "没有选择合适的数据中心数据，请联系统管理员!");
			}

			String userSourceType = servletRequest.getParameter("userSourceType");
			AccountType aType = AccountType.getTypeByString(userSourceType);

			// The built-in administrator is always treated as SelfCreate, whatever
			// `userSourceType` the request carries.
			if ("administrator".equalsIgnoreCase(user.getAccount())) {
				aType = AccountType.SelfCreate;
			}

			// The requested source type must be one of the account's enabled source types before a
			// plugin is chosen.
			if (!LoginUtils.hasPrevilige(aType.toString(), currentCenter.getAllSourceTypes())) {
				throw new KDException(LoginErrorCode.loginBizException,
						LoginUtils.getChinessNameOfAccountType(aType) + "没有使用权限,请联系统管理员!");
			}

			// Only the public-cloud, private-cloud and SelfCreate types map to a plugin; any other
			// type leaves `lua` null and is rejected right after.
			switch (aType) {
			case YzjPublicCloud:
				lua = (LoginUserAuth) BeanUtils.getBean(plugin_YunzhijiaPublic);
				break;
			case YzjPrivateCloud:
				lua = (LoginUserAuth) BeanUtils.getBean(plugin_YunzhijiaPrivate);
				break;
			case SelfCreate:
				lua = (LoginUserAuth) BeanUtils.getBean(plugin_SelfCreate);
				break;
			default:
				break;
			}
			if (lua == null) {
				throw new KDException(LoginErrorCode.loginBizException,
						String.format("用户登录方式没有正确选择，无法提供用户验证服务."));
			}
			// The authentication result is kept here but judged only after the lock check, so a
			// locked user gets the lock message even with a correct password.
			uar = lua.userAuthrize(user, currentCenter);

			logger.info(String.format("根据租户映射获取的默认租户信息:eid=%s,tid=%s .", currentCenter.getEid(), currentCenter.getTenantId()));
			
			String userId = null;
			// The userId is looked up by the typed name, and a missing id gives the same generic
			// wrong-name-or-password message as a bad password, without revealing which part
			// failed.
			Map<String, Object> userMap = StrategeUtils.getUserId(servletRequest, userName);
			if (userMap == null || userMap.get("userId") == null) {
				throw new KDException(LoginErrorCode.loginBizException, String.format("用户名或密码错误", ""));
			}
			userId = (String) userMap.get("userId");
			
			String msg = null;
			// Default password-strategy rows for the account are ensured before the lock state is
			// read, so `isIsLocked` has a strategy to check against.
			PswStrategyService.insertDefaultPSW(currentCenter);
			
			Map<String, Object> lockedMap = PswStrategyService.isIsLocked(currentCenter, Long.parseLong(userId));
			boolean isLocked = (boolean) lockedMap.get("isLocked");
			msg = (String) lockedMap.get("message");
			
			if(isLocked) {
				throw new KDException(LoginErrorCode.loginBizException, msg);
			}
			
			// On failure, the error count is raised and the strategy records a failed logon, whose
			// message becomes the reply text. The lock is then checked again: if this failure
			// locked the account, the lock message is thrown. Otherwise, when the counter now
			// calls for a verify code and `isIgnoreNeedVerifyCode()` is false, the error code
			// `VERIFY_CODE_PASSWORD_ERROR` tells the client to show one.
			if (uar == null || uar.getUserType() == UserProperType.Unknown || !uar.isSucess()) {
				String resp = "系统中无法验证您的账号信息";
				if (uar != null && !kd.bos.util.StringUtils.isEmpty(uar.getErrDesc())) {
					resp = uar.getErrDesc();
				}

				StrategeUtils.addOne4PasswordErrorTimes(userId, currentCenter);// 禁止暴力破解
				boolean isNeed = StrategeUtils.isNeedDisplayVerifyCode(userId, currentCenter);

				msg = PswStrategyService.handleAfterLogon(currentCenter, Long.parseLong(userId), false);
				Map<String, Object> lockedMap2 = PswStrategyService.isIsLocked(currentCenter, Long.parseLong(userId));
				boolean isLocked2 = (boolean) lockedMap2.get("isLocked");

				if (isLocked2) {
					throw new KDException(LoginErrorCode.loginBizException, msg);
				}
				
				if (isNeed && !LoginUtils.isIgnoreNeedVerifyCode()) {
					logger.info(String.format("是否显示的验证码：%s", System.getProperty(Constants.VERIFY_CODE_PASSWORD_ERROR)));
					throw new KDException(new ErrorCode(Constants.VERIFY_CODE_PASSWORD_ERROR, String.format(msg, "")));
				} else {
					throw new KDException(LoginErrorCode.loginBizException, msg);
				}
			}

			// 登录成功策略清空
			PswStrategyService.handleAfterLogon(currentCenter, Long.parseLong(userId), true);
			// Together with the success call to `handleAfterLogon` just above, this resets the
			// failure state, so a later wrong password starts counting from zero again.
			StrategeUtils.clearPasswordErrorTimes(userId, currentCenter);
			// Overwriting the cached SMS code with an empty string means the same code cannot pass
			// the check above a second time, because an empty cached code is rejected.
			if (LoginUtils.getIsNeedFactor(tenantId)) {
				CacheLoginData.setAttribute("resetpwd", userName, "", MessageUtils.getSMSTimeOut());
			}

			// 初始密码修改
			if (DEFAULT_PASSWORD.equals(userPassword)) {
				needResetInitialPassword = true;
				logger.info("跳转到密码修改页面");
			}

			loginFromDefaultTenant(servletRequest, servletResponse, lang, currentCenter, uar,
					needResetInitialPassword);
			logger.info("登录成功");
		} catch (KDException ex) {
			logger.error(ex);
			ErrorCode code = ex.getErrorCode();
			String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
			ActionUtil.writeResponseJson(servletResponse, resp);
		} catch (Exception e) {
			logger.error(e);
			KDException kdException = new KDException(LoginErrorCode.loginBizException, "系统错误，请联系系统管理员\n" + e.getMessage());
			String resp = LoginUtils.getLoginResponse(String.valueOf(kdException.getErrorCode().getCode()), kdException.getMessage());
			ActionUtil.writeResponseJson(servletResponse, resp);
		}
	}

	/**
	 * Returns the header tenant unchanged for every input, including empty or null; the empty
	 * branch does nothing. Used by `login` and by each QR entry point before their own
	 * empty-tenant checks.
	 */
	public static String getDefaultTenant(String headerTenantId) {
		if (StringUtils.isEmpty(headerTenantId)) {
		}
		return headerTenantId;
	}

	/**
	 * 登录数据中心并返回跳转信息
	 * 
	 * @param request
	 * @param response
	 * @param lang
	 * @param currentCenter
	 * @param uar
	 * @param needResetInitialPassword
	 * @throws KDException
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void loginFromDefaultTenant(HttpServletRequest request, HttpServletResponse response, Lang lang,
			Account currentCenter, UserAuthResult uar, boolean needResetInitialPassword)
					throws KDException, Exception {

		// Looks up the user's ERP record according to how the plugin identified the user, then
		// checks registration, activation and password expiry. A session is created only when
		// nothing is pending. In every case the reply carries errorcode 0, a redirect and flags
		// telling the client whether to activate the account or change the password first.
		Map<String, String> userInfo = null;
		// For the `YunzhijiaUId` type this string is parsed as a long, so a non-numeric value
		// raises `NumberFormatException`, which `login` reports as a generic system error.
		String user = String.valueOf(uar.getUser());
		logger.info(String.format("用户%s登录默认租户。", user));
		switch (uar.getUserType()) {
		case YunzhijiaUId:
			userInfo = LoginUserService.getErpUserInfo(currentCenter, Long.parseLong(user));
			break;
		case Mobile:
			userInfo = LoginUserService.getErpUserInfoByPhone(currentCenter, user, lang.name());
			break;
		case Email:
			userInfo = LoginUserService.getErpUserInfoByEmail(currentCenter, user, lang.name());
			break;
		// Worker numbers are looked up through the phone-number query, the same call as the
		// `Mobile` case.
		case WorkerNumber:
			userInfo = LoginUserService.getErpUserInfoByPhone(currentCenter, user, lang.name());
			break;
		case UserName:
			userInfo = LoginUserService.getErpUserInfoByUserName(currentCenter, user, lang.name());
			break;
		default:
			userInfo = null;
			break;
		}

		// 用户在数据中心不存在.
		if (userInfo == null || NO.equalsIgnoreCase(userInfo.get("success"))) {
			throw new KDException(LoginErrorCode.loginBizException, "您的账号在系统中不存在!");
		}

		logger.info(String.format("用户%s根据租户获取的ERP账号数据:%s", user, userInfo.toString()));
		String userName = userInfo.get("ftruename");
		// 获取userorgId
		String userorgId = userInfo.containsKey("forgid") ? userInfo.get("forgid") : DB_NO;
		userInfo.put("ftruename", userName);
		userInfo.put("forgid", userorgId);

		String register = userInfo.get("fisregisted");
		String factive = userInfo.get("fisactived");
		/////////////////////////// ////////////////////////////////// 用户激活

		boolean needActive = false;
		// The administrator skips both checks below. For other users, `fisregisted` "0" is an
		// error, and any `fisactived` other than "1", including null, asks the client to activate.
		if (!"administrator".equals(user)) {
			if (DB_NO.equals(register)) {
				throw new KDException(LoginErrorCode.loginBizException, "用户没有注册，请先注册。");
			}

			if (!DB_YES.equals(factive)) {
				needActive = true;
			}
		}

		boolean isOK = true;
		boolean needResetPasword = false;
		Map<String, Object> map = new HashMap<>();
		////////////////////////////////////////////// 密码设置
		if (isOK) {
			// `fid` must be numeric before it is parsed as the userId used by the
			// password-strategy calls.
			if (!kd.bos.util.StringUtils.isNumericString(userInfo.get("fid"))) {
				throw new KDException(LoginErrorCode.loginBizException,
						String.format("不正确的数据库用户数据，%s,请联系系统管理员", userInfo.get("fid")));
			}
			long userId = Long.parseLong(userInfo.get("fid"));

			PswStrategyService.getRemainTime(currentCenter, userId);
			// An expired password sets the change flag and a message; that message is replaced if
			// the initial-password flag is also set further down.
			Boolean passExpired = PswStrategyService.isPassExpired(currentCenter, userId);
			if (passExpired) {
				needResetPasword = true;
				map.put("message", String.format("密码已过期，请修改密码"));
			}
		}

		logger.info(map.toString());

		// 如果需要激活或者需要修改密码，不进入首页。
		if (needActive || needResetPasword || needResetInitialPassword) {
			isOK = false;
		}

		if (isOK) {
			 // A non-empty `isMobile` parameter records the session as a MOBILE client; otherwise
			 // it is recorded as WEB.
			 if(StringUtils.isNotEmpty(request.getParameter("isMobile"))) {
				 SessionUtils.createNewSession(request, response, currentCenter, lang,
				 NetAddressUtils.getRemoteHost(request), userInfo, LoginClientEnum.MOBILE);
			 }else {
				 SessionUtils.createNewSession(request, response, currentCenter, lang,
				 NetAddressUtils.getRemoteHost(request), userInfo, LoginClientEnum.WEB);
			 }

			 logger.info("客户 端类型  :"+AgentUtil.getClienyId(request)+",用户名:"+request.getRemoteHost()
			 +",访问地址:"+request.getRemoteAddr());

			LoginUtils.setCachkeyData(currentCenter);
		}

		// An empty redirect, or one that points outside this environment, becomes "index.html".
		// Otherwise the whole query string is used with every "redirect=" removed, which keeps
		// parameters the servlet split off at "&". For example, "redirect=index.html?formId=x&a=1"
		// gives "index.html?formId=x&a=1", provided that result also passes `isSelfEnvironment`.
		String redirect = request.getParameter("redirect");
		if (StringUtils.isEmpty(redirect)) {
			redirect = "index.html";
		} else if (!LoginUtils.isSelfEnvironment(redirect, request)) {
			redirect = "index.html";
		} else {

			String qs = request.getQueryString();
			if (qs != null) {
				String fullRedirect = qs.replace("redirect=", "");
				if (LoginUtils.isSelfEnvironment(fullRedirect, request)) {
					redirect = fullRedirect;
				}
			}

		}

		map.put("errorcode", 0);
		if (needActive) {
			map.put("needActive", 1);
			// `phone` holds the identifier returned by authentication, which the client uses for
			// the activation step.
			map.put("phone", user);
		}
		if (needResetInitialPassword) {
			map.put("needChangeInitialPwd", 1);
			map.put("message", String.format("为保证账户安全，需修改初始密码，请先进行手机验证"));
		}

		if (needResetPasword) {
			map.put("needChangePwd", 1);
		}

		map.put("RedirectURL", redirect);
		map.put("username", userName);
		String result = JSONUtils.toString(map);
		ActionUtil.writeResponseJson(response, result);

	}

	/**
	 * 获取云子家登陆二维码信息
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void yzjQRlogin(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Issues QR login data for the tenant's account. If the account allows private cloud, that
		// path wins, even when public cloud is also allowed. With neither source type, nothing is
		// written.
		logger.info("@QR_开始获取登陆用户的云之家二维码。");

		String tenantAlias = RevProxyUtil.getTenantCode(request);
		tenantAlias = getDefaultTenant(tenantAlias);

		if (StringUtils.isEmpty(tenantAlias)) {
			logger.info("@QR非法访问");
			return;
		}
		String accountIdParameter = request.getParameter("accountId");
		logger.info(String.format("LoginAction.login(accountIdParameter=%s)", accountIdParameter));
		Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantAlias);
		if (LoginUtils.hasPrevilige(AccountType.YzjPrivateCloud.toString(), currentCenter.getAllSourceTypes())) {
			privateQRLogin(request, response, tenantAlias);
		} else if (LoginUtils.hasPrevilige(AccountType.YzjPublicCloud.toString(), currentCenter.getAllSourceTypes())) {
			publicQRLogin(response, tenantAlias);
		}

	}

	/**
	 * 私有云扫码登录
	 * 
	 * @param servletRequest
	 * @param servletResponse
	 * @param tenantAlias
	 * @throws IOException
	 */
	private void privateQRLogin(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
			String tenantAlias) throws IOException {
		
		// A new random token is cached with the `NO` placeholder for `EXPIRE_TIME`. The reply
		// `{"success":"1","data":{token, interval, url}}` gives the client the `getQRCode.do`
		// image address and the token to poll with.
		String token = UUID.randomUUID().toString();
		String cacheType = CacheLoginData.getType4YzjpcdQR();
		CacheLoginData.setAttribute(cacheType, token, NO, EXPIRE_TIME);
		
        StringBuilder urlBF = getPrefix(servletRequest);
        urlBF.append("auth/getQRCode.do?token=").append(token);

        Map<String, Object> map = new HashMap<>();
        map.put("token", token);
        map.put("interval", EXPIRE_TIME);
        map.put("url",urlBF.toString());
        
        Map<String, Object> dataMap = new  HashMap<>();
        dataMap.put("success", YES);
        dataMap.put("data", map);
        
        String result = kd.bos.util.JSONUtils.toString(dataMap);
		ActionUtil.writeResponseJson(servletResponse, result);
	}

	/**
	 * Each call returns a new builder seeded with the proxied context path, so callers can append
	 * paths and parameters without affecting each other.
	 */
	private StringBuilder getPrefix(HttpServletRequest servletRequest) {
		return new StringBuilder(
				RevProxyUtil.getURLContextPath(servletRequest));
	}

	/**
	 * 更新云子家登陆二维码信息
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void updateLoginStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Callback reached after a scan. It uses the same private-before-public dispatch as
		// `yzjQRlogin`, so the ticket is written to the cache layout that the matching poll reads.
		String tenantAlias = RevProxyUtil.getTenantCode(request);
		tenantAlias = getDefaultTenant(tenantAlias);

		if (StringUtils.isEmpty(tenantAlias)) {
			logger.info("@QR非法访问");
			return;
		}
		String accountIdParameter = request.getParameter("accountId");
		logger.info(String.format("LoginAction.updateLoginStatus(accountIdParameter=%s)", accountIdParameter));
		Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantAlias);
		logger.info(String.format("currentCenter.getAllSourceTypes()=%s", currentCenter.getUserSourceTypeOutput()));
		if (LoginUtils.hasPrevilige(AccountType.YzjPrivateCloud.toString(), currentCenter.getAllSourceTypes())) {
			updateYZJPCDLoginStatus(request, response);
		} else if (LoginUtils.hasPrevilige(AccountType.YzjPublicCloud.toString(), currentCenter.getAllSourceTypes())) {
			updateYZJLoginStatus(request, response);
		}

	}

	/**
	 * 私有云二维码扫描
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	private void updateYZJPCDLoginStatus(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Requires both a token and a ticket, and writes no reply body. The ticket is stored only
		// while an entry for the token still exists, so an expired or unknown token is never
		// recreated. When it is stored, the lifetime is extended to `SESSION_EXPIRE_TIME`.
		String token = request.getParameter("token");
		if (!StringUtils.isEmpty(token)) {
			String ticket = request.getParameter("ticket");
			String cacheType = CacheLoginData.getType4YzjpcdQR();
			if(StringUtils.isEmpty(ticket)) {
				return;
			}
			if(CacheLoginData.getAttribute(cacheType, token) != null) {
				
				CacheLoginData.setAttribute(cacheType, token, ticket, SESSION_EXPIRE_TIME);
			}
		}
	}

	/**
	 * 公有云二维码扫描
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	private void updateYZJLoginStatus(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Stores the ticket and the index page URL under a cache key derived from the token, then
		// runs the poll within this same request. As a result the scanning request itself receives
		// the redirect or the error text. The cache entry is removed by that poll as soon as the
		// ticket is read.
		String token = request.getParameter("token");
		if (!StringUtils.isEmpty(token)) {
			String ticket = request.getParameter("ticket");
			// 存储
			Map<String, String> mpQR = new HashMap<>();
			mpQR.put("ticket", ticket);
			mpQR.put("URL", String.format("%sindex.html", RevProxyUtil.getURLContextPath(request)));

			logger.info(String.format("云之家二维码扫码 ticket=%s,token=%s", ticket, token));
			String cacheType = CacheLoginData.getType4YzjQR(token);
			CacheLoginData.setAttributes(cacheType, mpQR);
			yzjQRloginPoll(request, response);
		}
	}

	private void publicQRLogin(HttpServletResponse servletResponse, String tenantAlias) throws IOException {
		String sYZJQRCallbackURL = System.getProperty("YZJQRCallbackURL");
		if (tenantAlias != null && sYZJQRCallbackURL.contains(keyword_tenantCode)) {
			sYZJQRCallbackURL = sYZJQRCallbackURL.replace(keyword_tenantCode, tenantAlias);
			logger.info(String.format("@QR_经过解析tenantCode后的二维码回调地址为:%s", sYZJQRCallbackURL));

		}
		String jsonQR = YzjQRCodeService.getQRCodeInfo(sYZJQRCallbackURL);
		logger.info("@QR_获取登陆用户的云之家二维码完成。");
		ActionUtil.writeResponseJson(servletResponse, jsonQR);
	}

	/**
	 * 二维码轮询
	 * 
	 * @param request
	 * @param response
	 */
	@SuppressWarnings("unchecked")
	public void yzjQRloginPoll(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Polled by the client with its QR token; an empty token or tenant ends the request with
		// no body. The dispatch order matches `updateLoginStatus`, so the poll reads the same
		// cache layout that the callback wrote.
		String sToken = request.getParameter("token");
		if (StringUtils.isEmpty(sToken)) {
			return;
		}

		String tenantAlias = RevProxyUtil.getTenantCode(request);
		tenantAlias = getDefaultTenant(tenantAlias);

		if (StringUtils.isEmpty(tenantAlias)) {
			logger.info("@QR非法访问");
			return;
		}
		String accountIdParameter = request.getParameter("accountId");
		logger.info(String.format("LoginAction.yzjQRloginPoll(accountIdParameter=%s)", accountIdParameter));
		Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantAlias);
		if (LoginUtils.hasPrevilige(AccountType.YzjPrivateCloud.toString(), currentCenter.getAllSourceTypes())) {
			privateCloudLoginPoll(request, response, sToken,tenantAlias);
		} else if (LoginUtils.hasPrevilige(AccountType.YzjPublicCloud.toString(), currentCenter.getAllSourceTypes())) {
			publicCloudLoginPoll(request, response, sToken,tenantAlias);
		}
	}

	/**
	 * 私有云扫码轮询
	 * 
	 * @param servletRequest
	 * @param servletResponse
	 * @param sToken
	 * @param tenantAlias
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	private void privateCloudLoginPoll(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
			String sToken,String tenantAlias) throws IOException {
		// An empty ticket or the `NO` placeholder means no scan has happened yet, and the poll
		// returns with no body. Once a ticket is present, the ticket is exchanged for an openid
		// using the tenant's private-cloud settings. The account found by the configured mid is
		// then searched for a synced user, and a WEB session is created on success. The reply
		// reports `status` 1 on success, or 0 with a reason in `description`.
		if (StringUtils.isEmpty(sToken)) {
			return;
		}
		try {
				
			String cacheType = CacheLoginData.getType4YzjpcdQR();
			// The cached entry is only read here, not removed, so it stays until its
			// `SESSION_EXPIRE_TIME` lifetime ends.
			String sTicket = CacheLoginData.getAttribute(cacheType, sToken);
			if (StringUtils.isEmpty(sTicket)||NO.equals(sTicket)) {
				return;
			}
			if (StringUtils.isEmpty(tenantAlias)) {
				logger.error("@QR非法访问");
				return;
			}
			PrivateCloudModel model = getPrivateConfig(tenantAlias);
			if (model == null) {
				logger.error("@QR 私有云配置不正确");
				return;
			}

			String mid = model.getMid();

			// The account is found through the configured mid; when none matches, the reply
			// explains that the work circle has no ERP access.
			Account currentCenter = AccountUtils.getAccountByEid(mid);

			int iLoginStatus = 0;
			String sMsg = "";
			String userName = "";
			if (currentCenter != null) {
				// 获取openId
				String openId = getOpenId(sTicket, model, currentCenter.getTenantId());
				Map<String, String> mpUser = LoginUserService.getErpUserInfoByPirviateCloudopenId(currentCenter.getTenantId(), "", openId);
				
				if(DB_YES.equalsIgnoreCase(mpUser.get("success"))) {
					// 插入会话。
					iLoginStatus = 1;
					
					userName = mpUser.get("ftruename");
					
					SessionUtils.createNewSession(servletRequest, servletResponse, currentCenter,
							LoginLangUtils.getLoginLanguage(servletRequest),
							NetAddressUtils.getRemoteHost(servletRequest), mpUser, LoginClientEnum.WEB);
					logger.info("二维码扫描登陆上下文生成成功。");
				} else {
					sMsg = "账号没有被同步到ERP租户中，请联系系统管理员进行账号同步。";
					logger.info("二维码扫描登陆上下文生成成功，但是用户没有被同步。");
				}

			} else {
				sMsg = "您所在工作圈尚未开通下一代ERP,无法登录。";
			}

			Map<String, Object> map = new HashMap<>();
			map.put("errorcode", 0);
			map.put("status", iLoginStatus);
			map.put("username", userName);
			map.put("description", sMsg);
			String result = JSONUtils.toString(map);
			ActionUtil.writeResponseJson(servletResponse, result);
		} catch (KDException ex) {
			ErrorCode code = ex.getErrorCode();
			String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
			ActionUtil.writeResponseJson(servletResponse, resp);
		} catch (Exception e) {
			logger.error(e);
			KDException kdException = new KDException(LoginErrorCode.loginBizException, "系统错误，请联系系统管理员\n" + e.getMessage());
			String resp = LoginUtils.getLoginResponse(String.valueOf(kdException.getErrorCode().getCode()), kdException.getMessage());
			ActionUtil.writeResponseJson(servletResponse, resp);
		}
	}

	/**
	 * Makes two POST calls to the configured host. The first sends the app id and secret to
	 * `/openauth2/api/token` to get `access_token`. The second sends the ticket and that token to
	 * `/openauth2/api/getcontext` and returns the `openid` field. An empty response or a missing
	 * `access_token` returns null, and any exception is rethrown as a `KDException` carrying its
	 * message.
	 */
	public String getOpenId(String ticket, PrivateCloudModel model, String tenantId) {

		String XT_SERVERNAME = model.getXtHost();
		if (model == null) {
			return null;
		}
		// 获取云之家API请求Token
		String url = XT_SERVERNAME + "/openauth2/api/token?grant_type=client_credential&appid=" + model.getAppId()
				+ "&secret=" + model.getSecuret();
		try {

			String rs = HttpClientUtils.post(url, null, null);
			if (null != rs && rs.trim().length() > 0) {
				JSONObject tokenJson = JSONObject.parseObject(rs);
				if (!tokenJson.containsKey("access_token")) {
					return null;
				}

				String token = tokenJson.getString("access_token");

				String personUrl = XT_SERVERNAME + "/openauth2/api/getcontext?ticket=" + ticket + "&access_token="
						+ token;
				String perStr = HttpClientUtils.post(personUrl, null, null);
				if (null != perStr && perStr.trim().length() > 0) {
					JSONObject perJson = JSONObject.parseObject(perStr);

					// The value is null when the context response has no `openid` field.
					return (String) perJson.get("openid");
				}
			}
		} catch (Exception e) {
			logger.error(e);
			throw new KDException(LoginErrorCode.loginBizException, "获取云之家用户信息失败：" + e.getMessage());
		}

		return null;
	}

	/**
	 * 公有云扫码轮询
	 * 
	 * @param servletRequest
	 * @param servletResponse
	 * @param sToken
	 * @param tenantAlias
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	private void publicCloudLoginPoll(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
			String sToken,String tenantAlias) throws IOException {
		// Reads the ticket and return URL stored by `updateYZJLoginStatus`; with no ticket it
		// returns with no body.
		if (StringUtils.isEmpty(sToken)) {
			return;
		}
		String cacheType = CacheLoginData.getType4YzjQR(sToken);
		Map<String, String> mpQRLogin = CacheLoginData.getCache(cacheType);
		String sTicket = mpQRLogin.get("ticket");
		String sURL = mpQRLogin.get("URL");

		if (StringUtils.isEmpty(sTicket)) {
			return;
		}

		// 删除ticket 和 URL
		CacheLoginData.remove(cacheType);

		int iLoginStatus = 0;
		String sMsg = "";
		String userName = "";
		try {
			// When the ticket yields no context, no message is set, and the client is redirected
			// to the stored URL without a session.
			YunzhijiaAppContext qrCtx = YunzhijiaTicketService.getContextByTicket(sTicket);
			if (qrCtx != null) {
				// 一个工作圈可能对应多个租户，取与当前请求租户一致的那个
				List<TenantInfo> tenantList = AccountUtils.getTenantInfoByEid(qrCtx.getEid());
				// The account is resolved from the tenant that matches the request, not from the
				// first tenant returned for the eid.
				TenantInfo lstTenant = getTenantIfExist(tenantList, servletRequest);
				if (lstTenant != null) {
					String tenantId = lstTenant.getId();
					String accountIdParameter = servletRequest.getParameter("accountId");
					Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);

					Map<String, String> mpUser = LoginUserService.getErpUserInfo(currentCenter, Long.valueOf(qrCtx.getUid()));

					if(DB_YES.equalsIgnoreCase(mpUser.get("success"))) {
						// 插入会话。
						iLoginStatus = 1;
						
						userName = mpUser.get("ftruename");
						SessionUtils.createNewSession(servletRequest, servletResponse, currentCenter,
								LoginLangUtils.getLoginLanguage(servletRequest),
								NetAddressUtils.getRemoteHost(servletRequest), mpUser, LoginClientEnum.WEB);
						logger.info("二维码扫描登陆上下文生成成功。");
					} else {
						sMsg = "账号没有被同步到ERP租户中，请联系系统管理员进行账号同步。";
						logger.info("二维码扫描登陆上下文生成成功，但是用户没有被同步。");
					}

				} else {
					sMsg = "您所在工作圈尚未开通下一代ERP,无法登录。";
				}
			}

			if (StringUtils.isNotEmpty(sMsg)) {
				throw new KDException(LoginErrorCode.loginBizException, sMsg);
			}
			// Success ends with an HTTP redirect to the stored index URL; failures below are
			// written with `writeResponseResult` as plain message text instead of the login JSON
			// shape.
			servletResponse.sendRedirect(sURL);

		} catch (KDException ex) {
			logger.error(ex);
			ex.getErrorCode();
			String resp = ex.getMessage();
			ActionUtil.writeResponseResult(servletResponse, resp);
		} catch (Exception e) {
			logger.error(e);
			KDException kdException = new KDException(LoginErrorCode.loginBizException,
					"二维码扫描登陆失败，原因:" + ExceptionUtils.getExceptionStackTraceMessage(e));
			String resp = kdException.getMessage();
			ActionUtil.writeResponseResult(servletResponse, resp);
		}
	}

	/**
	 * 在租户列表中查找与当前请求租户编码一致的租户
	 * 
	 * @param tenantList
	 * @param request
	 * @return 找到的租户，找不到时为null
	 */
	private TenantInfo getTenantIfExist(List<TenantInfo> tenantList, HttpServletRequest request) {
		// Compares each tenant's id with the request's proxied tenant code and returns the first
		// match. A null list or no match gives null.
		TenantInfo returnValue = null;

		if (tenantList != null) {
			String tenantCode = RevProxyUtil.getTenantCode(request);
			for (TenantInfo tenantInfo : tenantList) {
				if (tenantInfo.getId().equals(tenantCode)) {
					returnValue = tenantInfo;
					break;
				}
			}
		}
		return returnValue;
	}

	/**
	 * 获取用户的Key值, 并且将keyfile加密后返回前台缓存
	 * 
	 * @param servletRequest
	 * @param servletResponse
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void getIMSecData(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws Exception {

		// Uses the session cookie to find the account's key file, eid and the user's openid. The
		// key file is cached under the account, Base64-decoded and restored as a private key. A
		// small JSON payload carrying the openid is then encrypted with it. The encrypted value is
		// cached per tenant and user and returned as `{"errorcode":0,"eid":...,"key":...}`.
		try {
			Map<String, String> mpEidKey = getCurrrentInfoMap(servletRequest);
			String sEid = mpEidKey.get("Eid");
			String sKeyData = mpEidKey.get("KeyData");
			String tenantId = mpEidKey.get("tenantId");
			String userId = mpEidKey.get("userId");
			String accountId = mpEidKey.get("accountId");

			String cacheType = CacheLoginData.getType4YzjEKey(accountId);
			Map<String, String> mpYzjEidKeyData = new HashMap<>();
			mpYzjEidKeyData.put("Eid", sEid);
			mpYzjEidKeyData.put("KeyData", sKeyData);
			CacheLoginData.setAttributes(cacheType, mpYzjEidKeyData);

			// `KeyData` holds the Base64 text of the account's key file; the decoded bytes are
			// what `restorePrivateKey` expects.
			byte[] keyByte = Base64.decodeBase64(sKeyData);

			String sIMSdkKey = "";
			Key privateKey = null;
			String sYzjPara = String.format(
					"{\"privatevalue\":%s,\"flag\":\"0\",\"bizNo\":\"NEXTCLOUDERP\"}",mpEidKey.get("userOpenId"));
			try {
				privateKey = EncryptUtils.restorePrivateKey(keyByte);
				sIMSdkKey = EncryptUtils.encryptWithEncodeBase64UTF8(sYzjPara, privateKey);
			} catch (Exception e) {
				logger.error("获取用租户的KeyFile失败，导致无法无法调用云之家即时通讯组件。");
				// Any failure while restoring the key or encrypting is reported with one fixed
				// message, and the underlying cause is not included in the reply.
				throw new KDException(LoginErrorCode.loginBizException, "获取租户的KeyFile失败，无法调用云之家即时通讯组件。");
			}

			// 缓存用户的即时通讯加密数据
			String ctKeyData = CacheLoginData.getType4UserImsdkKeyData(tenantId, userId);
			Map<String, String> mp = new HashMap<>();
			mp.put("Eid", sEid);
			mp.put("KeyData", sIMSdkKey);
			CacheLoginData.setAttributes(ctKeyData, mp);

			String sResult = String.format("{\"errorcode\":0,\"eid\":\"%s\",\"key\":\"%s\"}", sEid, sIMSdkKey);
			ActionUtil.writeResponseJson(servletResponse, sResult);
			logger.info("获取租户的KeyFile成功,并成功缓存。");
		} catch (KDException ex) {
			ErrorCode code = ex.getErrorCode();
			String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
			ActionUtil.writeResponseJson(servletResponse, resp);
		} catch (Exception e) {
			logger.error(e);
			KDException kdException = new KDException(LoginErrorCode.loginBizException,
					"获取租户的KeyFile并缓存失败，原因:" + ExceptionUtils.getExceptionStackTraceMessage(e));
			String resp = LoginUtils.getLoginResponse(String.valueOf(kdException.getErrorCode().getCode()), kdException.getMessage());
			ActionUtil.writeResponseJson(servletResponse, resp);
		}
	}

	/**
	 * 云之家分享到同事圈
	 * 
	 * @param servletRequest
	 * @param servletResponse
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void yzjShareOpen(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws Exception {
		// Redirects a shared link to the desktop or mobile page. When the proxy sends header
		// `https` "1", the request URL is first moved from http to https. A User-Agent starting
		// with "Qing" always goes to the mobile page with `device=mob`.
		String requestUrl = servletRequest.getRequestURL().toString();

		if ((!StringUtils.isEmpty(requestUrl)) && "1".equalsIgnoreCase(servletRequest.getHeader("https"))) {
			if (requestUrl.startsWith("http://")) {
				requestUrl = requestUrl.replaceFirst("http:", "https:");
			}
		}

		StringBuilder redirectUri = new StringBuilder();
		String userAgent = servletRequest.getHeader("User-Agent");
		if (userAgent == null || !userAgent.startsWith("Qing")) {
			if (StringUtils.isNotEmpty(requestUrl)) {
				logger.info("云之家分享到同事圈，重定向URL。定向前URI：" + redirectUri.toString());
				int segFrom = requestUrl.indexOf("/mobile.html");
				boolean bMobileTest = requestUrl.endsWith("mobile.html");
				if (segFrom > 0 && (!bMobileTest)) {
					String dform = requestUrl.substring(0, segFrom);
					requestUrl = dform + "/index.html?";
					if (AgentUtil.getLoginIsByPhone(servletRequest)) {
						requestUrl += "&source=phone";
					}
					redirectUri.append(requestUrl);
					servletResponse.sendRedirect(redirectUri.toString());
					logger.error("云之家分享到同事圈，重定向URL。定向后URI：" + redirectUri.toString());
				} else {
					String src = servletRequest.getParameter("src");
					String device = servletRequest.getParameter("device");
					// Parameter `device` of "mob" or "mobile" forces the mobile page. With `src`
					// "wf", the user agent decides between mobile and desktop. Any other case goes
					// to the desktop page with `device=pc`.
					if ("mob".equals(device) || "mobile".equals(device)) {
						String redirect = getEncodedUrl(servletRequest, true);
						servletResponse.sendRedirect(redirect);

						logger.info("云之家分享到同事圈，重定向URL。定向后URI：" + redirect.toString());
					} else {
						if ("wf".equals(src)) {
							String redirect = "";
							if (AgentUtil.isMobile(servletRequest)) {
								redirect = getEncodedUrl(servletRequest, true) + "&device=mob";
							} else {
								redirect = getEncodedUrl(servletRequest, false) + "&device=pc";
							}
							servletResponse.sendRedirect(redirect);
							logger.info("云之家分享到同事圈，重定向URL。定向后URI：" + redirect.toString());
						} else {
							String redirect = getEncodedUrl(servletRequest, false);
							redirect = redirect + "&device=pc";
							servletResponse.sendRedirect(redirect);
							logger.info("云之家分享到同事圈，重定向URL。定向后URI：" + redirect.toString());
						}
					}
				}
			}
		} else {
			String redirect = getEncodedUrl(servletRequest, true);
			redirect = redirect + "&device=mob";
			servletResponse.sendRedirect(redirect);
			logger.info("云之家分享到同事圈，重定向URL。定向后URI：" + redirect.toString());
		}

	}

	/**
	 * Builds the redirect from the context path, optional debug parameters, the form id and every
	 * other request parameter. Example with context "C/", desktop mode and parameters formId=f1
	 * and a=b: "C/index.html#dform?formId=f1&" becomes "C/index.html#dform?formId=f1&a=b&", and
	 * the trailing "&" is cut. On mobile pages `mb_formId` is preferred over `formId`.
	 */
	private String getEncodedUrl(HttpServletRequest servletRequest, boolean mobile) throws Exception {
		Map<String, String> encodedParameters = getEncodedParameters(servletRequest);
		String redirect = "";

		// 调试
		boolean debug = "true".equals(servletRequest.getParameter("kdweb_debug"));

		String debugcdnUrl = servletRequest.getParameter("kdweb_cdn");
		String appendParame = "";

		// Debug options go before the "#" so the page loader sees them, e.g.
		// "C/index.html?kdweb_debug=true&kdweb_cdn=X#dform?formId=f1&".
		if (debug) {
			appendParame = "?kdweb_debug=true";
		}
		if (!StringUtils.isEmpty(debugcdnUrl)) {
			String cdnUrlParame = "kdweb_cdn=" + debugcdnUrl;
			if (!StringUtils.isEmpty(appendParame)) {
				appendParame = appendParame + "&" + cdnUrlParame;
			} else {
				appendParame = "?" + cdnUrlParame;
			}

		}

		redirect = RevProxyUtil.getURLContextPath(servletRequest);

		if (mobile) {
			String moblieFormId = encodedParameters.get("mb_formId");
			if (StringUtils.isEmpty(moblieFormId)) {
				moblieFormId = encodedParameters.get("formId");
			}
			if (moblieFormId != null) {
				redirect = redirect + "mobile.html" + appendParame + "#/form/" + moblieFormId + "?";
			}
		} else {
			String formId = encodedParameters.get("formId");
			if (formId != null) {
				redirect = redirect + "index.html" + appendParame + "#dform?formId=" + formId + "&";
			}
		}
		// 添加来源
		if (AgentUtil.getLoginIsByPhone(servletRequest)) {
			redirect += "&source=phone&";
		}

		// Values come already URL-encoded, but keys are appended as sent; the order follows
		// `HashMap` iteration, so it is not the request's order.
		for (String key : encodedParameters.keySet()) {

			if ("mb_formId".equals(key) || "formId".equals(key)) {
				continue;
			}

			redirect = redirect + key + "=" + encodedParameters.get(key) + "&";
		}
		// 去掉最后一个&
		redirect = redirect.substring(0, redirect.length() - 1);
		return redirect;
	}

	/**
	 * Only the first value of each parameter is kept and URL-encoded as UTF-8; null keys and
	 * parameters with no values are skipped.
	 */
	private Map<String, String> getEncodedParameters(HttpServletRequest servletRequest)
			throws UnsupportedEncodingException {
		Map<String, String> encodedParameters = new HashMap<String, String>();
		Map<String, String[]> parms = servletRequest.getParameterMap();
		for (Map.Entry<String, String[]> entry : parms.entrySet()) {
			String key = entry.getKey();
			if (StringUtils.isNull(key)) {
				continue;
			}
			String[] parm = entry.getValue();
			if (parm.length > 0) {
				encodedParameters.put(key, encode(parm[0]));
			}
		}
		return encodedParameters;
	}

	/**
	 * `URLEncoder` produces form encoding, so a space becomes "+" rather than "%20".
	 */
	protected String encode(String stringToEncode) throws UnsupportedEncodingException {
		return URLEncoder.encode(stringToEncode, "UTF-8");
	}

	/**
	 * The global session id is read from the tenant-specific cookie, falling back to the older
	 * cookie name. Since neither loop stops at a match, the last matching cookie wins. Without a
	 * session, the account is resolved with a null account id and tenant id, and the `userOpenId`
	 * and `userId` entries are left out of the map.
	 */
	private Map<String, String> getCurrrentInfoMap(HttpServletRequest servletRequest) throws Exception {
		Map<String, String> mpEidKey = new HashMap<>();

		String globalSessionId = null;
		String tenantAlias = RevProxyUtil.getTenantCode(servletRequest);
		Cookie[] cookies = servletRequest.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(SessionKeys.getGlobalCookieSessionkey(tenantAlias))) {
					globalSessionId = cookie.getValue();
				}
			}
		}
		// 兼容老的SessionID存在的情况。
		if (globalSessionId == null && cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(SessionKeys.getOldGlobalCookieSessionkey())) {
					globalSessionId = cookie.getValue();
				}
			}
		}
		String userOpenId;
		String accountId = null;
		String tenantId = null;
		if (globalSessionId != null) {
			SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
			Map<String, String> sessionInfo = sessionDAO
					.getAttributesAsMap(new String[] { "accountId", "userOpenId", "userName", "userId", "tenantId" });
			accountId = sessionInfo.get("accountId");
			tenantId = sessionInfo.get("tenantId");
			userOpenId = sessionInfo.get("userOpenId");
			String userId=sessionInfo.get("userId");
			mpEidKey.put("userOpenId", userOpenId);
			mpEidKey.put("userId", userId);

		}

		// `KeyData`, `Eid` and `accountId` come from the resolved account, while `tenantId` is the
		// raw session value and may be null.
		Account currentAccount = AccountUtils.getCorrectAccount(accountId, tenantId);
		mpEidKey.put("KeyData", currentAccount.getKeyFile());
		mpEidKey.put("Eid", currentAccount.getEid());
		mpEidKey.put("accountId", currentAccount.getAccountId());
		mpEidKey.put("tenantId", tenantId);
		return mpEidKey;
	}

	/**
	 * Builds a login error body with `errorcode` and the same message under both `description_cn`
	 * and `description`.
	 */
	private static String getLoginResponse(int errCode, String msg) throws IOException {
		Map<String, Object> lptaEx = new HashMap<>();
		lptaEx.put("errorcode", errCode);
		lptaEx.put("description_cn", msg);
		lptaEx.put("description", msg);

		return JSONUtils.toString(lptaEx);
	}

}
