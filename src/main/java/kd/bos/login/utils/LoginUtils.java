/*
 * Static helpers for the login web layer. They build JSON login responses, exchange passwords
 * under a per-access-key RSA key pair, issue and check verification codes, write HTML, JSON and
 * file downloads to servlet responses, and generate the bootstrap index and login pages. They also
 * open guest sessions for listed API paths, forward route paths to service paths, and read
 * environment flags from system properties. Some calls must run in order: getPublicKeyByAccessKey
 * stores the private key in CacheLoginData before getDecryptedPassword reads it, and getVerifyCode
 * caches a code under a random loginId that proveVerifyCode later looks up. Request paths are
 * matched by prefix after the context path is stripped, against the list and map filled once in
 * the static block.
 */
package kd.bos.login.utils;

import kd.bos.util.HttpUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.api.ApiRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.dc.mc.tenant.AccountType;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.instance.Instance;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.VerifyCode;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.user.LoginUserService;
import kd.bos.mc.webclient.WebClientFiles;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionInfo;
import kd.bos.tenant.enums.TenantConfigTypeEnum;
import kd.bos.url.UrlService;
import kd.bos.util.EncryptUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.PasswordEncryptUtil;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.codec.binary.Base64;

/**
 * Holds no instance state; the only shared state is the static path list and forward map below
 * plus whatever CacheLoginData, session storage and system properties hold.
 */
public class LoginUtils {
	
	/**
	 * Used by startHttp and removeHttp; together with the https prefix it lets isSelfEnvironment
	 * compare URLs with or without a scheme.
	 */
	private static final String HTTP_START_STRING = "http://";
	private static final String HTTPS_START_STRING = "https://";
	/**
	 * getLoginResponse splits messages on this marker and keeps the part before it as the short
	 * description.
	 */
	public static String SPLIT_SIGN = "!原因:";
	public static Log logger = LogFactory.getLog(LoginUtils.class);
	
	/**
	 * Group 1 captures the name between the angle pairs and may be empty, so "<<>>" also matches,
	 * with the key "".
	 */
	private static final Pattern placeHolderPattern = Pattern.compile("<<([a-zA-Z0-9_]*)>>");
	
	/**
	 * Formatted with the tenant code into a system-property name, for example "mc.tenant.t1.data"
	 * for tenant "t1"; isHandledByMCFilter treats an empty value as no data center configured.
	 */
	private static final String MC_TENANT_ALLDATA_KEY = "mc.tenant.%s.data";
	/**
	 * Prefixes that let handleAPIByGuestUser open a guest session; they are compared with
	 * startsWith against the request URI minus the context path, so each entry also admits any
	 * longer path that begins with it.
	 */
	private static final List<String> API_GUEST_USER_LIST = new ArrayList<String>();
	/**
	 * Route prefix to service path, used by isHandledUrlMap. HashMap order is unspecified, but no
	 * key here is a prefix of another, so at most one key can match a given path.
	 */
	private static final Map<String, String> FORWORD_URL_MAPPING = new HashMap<String, String>();
	static {
		// Service paths that are reachable as guest directly; the route paths further down are
		// forwarded to most of these by FORWORD_URL_MAPPING.
		API_GUEST_USER_LIST.add("/kapi/app/mc/DataCenterMetaReBuildService");
		API_GUEST_USER_LIST.add("/kapi/app/mc/getlicensebytenantid");
		API_GUEST_USER_LIST.add("/kapi/app/mc/updateLicensefromEASCloud");
		API_GUEST_USER_LIST.add("/kapi/app/mc/getDataCenterStatusService");
		API_GUEST_USER_LIST.add("/kapi/app/mc/getEnvUpdateLogService");
		API_GUEST_USER_LIST.add("/kapi/app/mc/getUpgradestateService");
		API_GUEST_USER_LIST.add("/kapi/app/mc/DataSaveGetService");
		API_GUEST_USER_LIST.add("/kapi/app/mc/DataSaveSetService");
		API_GUEST_USER_LIST.add("/kapi/app/mc/GetDataCenterInfoService");
		API_GUEST_USER_LIST.add("/kapi/app/mc/GetDbInstanceInfoService");
		API_GUEST_USER_LIST.add("/kapi/app/mc/GetDbInstanceListService");
		API_GUEST_USER_LIST.add("/kapi/app/mc/GetTenantInfoService");
		API_GUEST_USER_LIST.add("/kapi/app/mc/UpgradeService");
		API_GUEST_USER_LIST.add("/kapi/app/mc/WebClientFilesSaveService");
		API_GUEST_USER_LIST.add("/kapi/app/mc/GetWebClientFilesService");
		API_GUEST_USER_LIST.add("/kapi/app/mc/GetSingleDataCenterInfoService");
		API_GUEST_USER_LIST.add("/kapi/app/mc/getRebuildDataResultService");
		API_GUEST_USER_LIST.add("/kapi/app/mc/getEnvUpdateLogService");
		API_GUEST_USER_LIST.add("/kapi/app/mc/GetCtripInfo");
		API_GUEST_USER_LIST.add("/kapi/app/mc/GetUpgradeStatus");
		API_GUEST_USER_LIST.add("/kapi/app/mc/ReleaseClusterService");
		
		// 中间路由地址
		API_GUEST_USER_LIST.add("/tenant/updatelicensefromeascloud");
		API_GUEST_USER_LIST.add("/tenant/getlicensebytenantid");
		API_GUEST_USER_LIST.add("/datasave/get");
		API_GUEST_USER_LIST.add("/datasave/set");
		API_GUEST_USER_LIST.add("/login/tenantdb");
		API_GUEST_USER_LIST.add("/datacenter/getDbInstanceInfo");
		API_GUEST_USER_LIST.add("/datacenter/getSimpleDbInstanceList");
		API_GUEST_USER_LIST.add("/login/gettenantbyclustername");
		API_GUEST_USER_LIST.add("/environment/update");
		API_GUEST_USER_LIST.add("/login/singletenant");
		API_GUEST_USER_LIST.add("/login/getctripinfo");
		API_GUEST_USER_LIST.add("/environment/getEnvUpdateStatus");

		// Page names without a leading slash; they only match when the stripped path begins with
		// exactly these characters.
		API_GUEST_USER_LIST.add("mcLogTable.html");
		API_GUEST_USER_LIST.add("mcLogDetail.html");
		
		// 中间路由地址到服务地址的转发映射
		FORWORD_URL_MAPPING.put("/tenant/updatelicensefromeascloud" , "/kapi/app/mc/updateLicensefromEASCloud");
		FORWORD_URL_MAPPING.put("/tenant/getlicensebytenantid" , "/kapi/app/mc/getlicensebytenantid");
		FORWORD_URL_MAPPING.put("/datasave/get" , "/kapi/app/mc/DataSaveGetService");
		FORWORD_URL_MAPPING.put("/datasave/set" , "/kapi/app/mc/DataSaveSetService");
		FORWORD_URL_MAPPING.put("/login/tenantdb" , "/kapi/app/mc/GetDataCenterInfoService");
		FORWORD_URL_MAPPING.put("/datacenter/getDbInstanceInfo" , "/kapi/app/mc/GetDbInstanceInfoService");
		FORWORD_URL_MAPPING.put("/datacenter/getSimpleDbInstanceList" , "/kapi/app/mc/GetDbInstanceListService");
		FORWORD_URL_MAPPING.put("/login/gettenantbyclustername" , "/kapi/app/mc/GetTenantInfoService");
		FORWORD_URL_MAPPING.put("/environment/update" , "/kapi/app/mc/UpgradeService");
		FORWORD_URL_MAPPING.put("/login/singletenant" , "/kapi/app/mc/GetSingleDataCenterInfoService");
		FORWORD_URL_MAPPING.put("/login/getctripinfo" , "/kapi/app/mc/GetCtripInfo");
		FORWORD_URL_MAPPING.put("/environment/getEnvUpdateStatus" , "/kapi/app/mc/GetUpgradeStatus");
	}
	
	/**
	 * 组织登录reponse的结果
	 * 
	 * @param errCode
	 *            错误码
	 * @param msg
	 *            错误码描述
	 * @return
	 * @throws IOException
	 */
	public static String getLoginResponse(String errCode, String msg) throws IOException {
		// Builds the JSON object with "errorcode", "description_cn" and "description". When msg
		// holds SPLIT_SIGN, for example "A" + SPLIT_SIGN + "B", description_cn becomes "A!" while
		// description keeps the whole message. split takes a regex, but the marker has no regex
		// metacharacters. A null msg puts null into both description fields.
		Map<String, Object> lptaEx = new HashMap<String, Object>();
		lptaEx.put("errorcode", errCode);
		if (msg != null) {
			String[] message = msg.split(SPLIT_SIGN);
			if (message.length > 1) {
				lptaEx.put("description_cn", message[0] + "!");
			} else {
				lptaEx.put("description_cn", msg);
			}
		} else {
			lptaEx.put("description_cn", msg);
		}
		lptaEx.put("description", msg);
		return JSONUtils.toString(lptaEx);
	}
	
	/**
	 * Numeric overload used by the verification-code checks, which report their failures with code
	 * 1.
	 */
	private static String getLoginResponse(int errCode, String msg) throws IOException {
		return getLoginResponse(String.valueOf(errCode), msg);
	}
	
	/**
	 * True only when currentType is non-empty and equals one of the entries; a null array or an
	 * empty type gives false.
	 */
	public static boolean hasPrevilige(String currentType, String[] allTypes) {
		boolean hasPre = false;
		if (StringUtils.isNotEmpty(currentType)) {
			if (allTypes != null) {
				for (String tempString : allTypes) {
					if (currentType.equals(tempString)) {
						hasPre = true;
						break;
					}
				}
			}
		}
		return hasPre;
	}
	
	/**
	 * Maps the account type to a display label. Null gives "", and any constant without a case
	 * falls back to the enum's toString.
	 */
	public static String getChinessNameOfAccountType(AccountType accountType) {
		String returnName = "";
		if (accountType != null) {
			switch (accountType) {
			case YzjPublicCloud:
				returnName = "云之家公有云登录方式";
				break;
			case YzjPrivateCloud:
				returnName = "云之家私有云登录方式";
				break;
				
			case SelfCreate:
				returnName = "金蝶云自建登录方式";
				break;
				
			case ThridParty:
				returnName = "第三方登录方式";
				break;
				
			default:
				returnName = accountType.toString();
				break;
			}
			
		}
		return returnName;
	}
	
	/**
	 * - 替换占位符
	 * <p>
	 * 链接 - 占位符模板为 "<<([a-zA-Z0-9_]*)>>"，占位符内容只能由字母，数字和_构成，不能有空格，不能由中文构成。
	 * <p>
	 * 链接 - 所有占位符均被替换，即使找不到对应的值，对应的占位符也会被替换为空字符串。
	 * 
	 * @param str
	 * @param map
	 */
	public static CharSequence replacePlaceHolder(CharSequence str, Map<String, CharSequence> map) {
		// Fixes removeEmpty to true, so every placeholder is replaced. For example "Hi
		// <<name>><<x>>" with {name: "Li"} gives "Hi Li", because the unknown <<x>> becomes empty.
		return replacePlaceHolder(str, map, true);
	}
	
	/**
	 * 替换占位符
	 * <p>
	 * 链接 - placeHolderPattern - 占位符模板为 "<<([a-zA-Z0-9_]*)>>"，占位符内容只能由字母，数字和_构成，不能有空格，不能由中文构成。
	 * 
	 * @param str
	 *            待替换字符串
	 * @param map
	 *            placeHolder to actualValue map
	 * @param removeEmpty
	 *            是否移除找不到替换值的模板字符串，true则所有占位符都是被替换的（即使是替换为null或空字符串），false则只有存在映射的占位符才有效，
	 *            其余占位符串原样保留。
	 */
	private static CharSequence replacePlaceHolder(CharSequence str, Map<String, CharSequence> map,
			boolean removeEmpty) {
		// Binds the shared placeholder pattern; the work is done in replaceByPattern.
		return replaceByPattern(placeHolderPattern, str, map, removeEmpty);
	}
	
	/**
	 * 按照pattern的规则，将str中符合规则的字符串替换为对应的map的value
	 * 
	 * @param pattern
	 *            字符串匹配的正则表达式
	 * @param str
	 *            待替换字符串
	 * @param map
	 *            placeHolder to actualValue map
	 * @param removeEmpty
	 *            是否移除找不到替换值的模板字符串，true则所有占位符都是被替换的（即使是替换为null或空字符串），false则只有存在映射的占位符才有效，
	 *            其余占位符串原样保留。
	 * @return
	 */
	private static CharSequence replaceByPattern(Pattern pattern, CharSequence str, Map<String, CharSequence> map,
			boolean removeEmpty) {
		// With no values and unknown placeholders kept, nothing can change, so the input comes
		// back as it is; with removeEmpty true an empty map still strips every placeholder.
		if (map.isEmpty() && (!removeEmpty)) {
			return str;
		}
		
		Matcher matcher = pattern.matcher(str);
		int lastEnd = 0;
		CharSequence value = null;
		String key = null;
		// No match returns the input object itself; only when at least one placeholder is found
		// does the caller get a new StringBuilder.
		if (!matcher.find()) {
			return str;
		}
		StringBuilder result = new StringBuilder(str.length());
		// lastEnd marks how much of str has already been copied, so text between matches is
		// appended exactly once.
		do {
			key = matcher.group(1);
			int start = matcher.start(0);
			int end = matcher.end(0);
			
			value = map.get(key);
			// Unknown key kept as is: copy through the end of the match, placeholder included.
			if ((value == null) && (!removeEmpty)) {
				result.append(str, lastEnd, end);
			} else {
				// Copy the text before the placeholder, then the value; a null value appends
				// nothing, which deletes the placeholder.
				result.append(str, lastEnd, start);
				// 如果无该参数值，则替换为空字符串。
				if (value != null) {
					result.append(value);
				}
			}
			lastEnd = end;
		} while (matcher.find());
		// Append whatever follows the last placeholder.
		result.append(str, lastEnd, str.length());
		
		return result;
	}
	
	/**
	 * 非POST提交时抛出异常，表示前台的提交方式不当
	 * 
	 * @param servletRequest
	 * @throws KDException
	 */
	public static void forcePOSTSubmitCheck(HttpServletRequest servletRequest) throws KDException {
		// Method names are compared lower-cased, so "POST" and "post" both pass; any other method
		// throws a login business exception.
		if (!"post".equals(servletRequest.getMethod().toLowerCase())) {
			throw new KDException(LoginErrorCode.loginBizException, new Object[] { "非法操作！" });
		}
		
	}
	
	/**
	 * 根据accessKey生成RSA公/私密钥，私钥以accessKey为key存入缓存，返回公钥
	 * 
	 * @param accessKey
	 *            登录页面传来的accessKey
	 * @return
	 * @throws KDException
	 */
	public static String getPublicKeyByAccessKey(String accessKey) throws KDException {
		// A fresh key pair is made on each call. Only the Base64 public key goes back to the
		// caller, and the Base64 private key is cached under the "loginPass" type and this
		// accessKey for ACCESS_KEY_TIME_OUT, where getDecryptedPassword finds it.
		String publicKey = "";
		
		// 生成公/私密钥
		KeyPair keyPair = RSAUtils.generateKeyPair();
		// 生成公钥
		publicKey = RSAUtils.generateBase64Key(keyPair.getPublic().getEncoded());
		// 生成私钥
		
		String privateKey = RSAUtils.generateBase64Key(keyPair.getPrivate().getEncoded());
		
		// 存缓存：RSA私钥，用keytype + key去get val！
		CacheLoginData.setAttribute(getAccessKeyType(), accessKey, privateKey, Constants.ACCESS_KEY_TIME_OUT);
		return publicKey;
	}
	
	/**
	 * Single cache type shared by the writer (getPublicKeyByAccessKey) and the reader
	 * (getDecryptedPassword); changing it on one side alone would break decryption.
	 */
	private static String getAccessKeyType() {
		return "loginPass";
	}
	
	/**
	 * Pulls password, user name and access key from the request parameters named in Constants and
	 * delegates.
	 */
	public static String getDecryptedPassword(HttpServletRequest servletRequest) {
		String returnPass = null;
		String userPassword = servletRequest.getParameter(Constants.LOGIN_PASSWORD_KEY);
		String userName = servletRequest.getParameter(Constants.LOGIN_USER_KEY);
		String accessKey = servletRequest.getParameter(Constants.LOGIN_ACCESS_KEY);
		return getDecryptedPassword(userPassword, userName, accessKey);
	}
	
	/**
	 * Decryption runs only when all three values are non-empty, the user name is not blank, and
	 * the access key starts with the user name. For example user "alice" with key "alice-42"
	 * passes, while key "bob-1" skips decryption. The password is Base64 RSA ciphertext made with
	 * the public key from getPublicKeyByAccessKey.
	 */
	public static String getDecryptedPassword(String userPassword, String userName, String accessKey) {
		String returnPass = null;
		if (StringUtils.isNotEmpty(accessKey) && StringUtils.isNotEmpty(userPassword)
				&& StringUtils.isNotEmpty(userName) && userName.trim().length() > 0
				&& accessKey.startsWith(userName)) {
			String privateKey = CacheLoginData.getAttribute(getAccessKeyType(), accessKey);
			// 将密码解密
			returnPass = new String(RSAUtils.decryptByKey(RSAUtils.getPrivateKey(Base64.decodeBase64(privateKey)),
					Base64.decodeBase64(userPassword.getBytes())));
		}
		// Every failed precondition ends here with the same "password required" business
		// exception, so callers cannot tell which check failed.
		if (returnPass == null) {
			throw new KDException(LoginErrorCode.loginBizException, new Object[] { "密码必须输入！" });
		}
		return returnPass;
	}
	
	/**
	 * 关于验证码
	 * 
	 * @param servletRequest
	 * @throws Exception
	 */
	public static boolean proveSMSVerifyCode(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
			boolean needDelete) throws Exception {
		// Unless checks are switched off, this variant demands a non-empty "verifycode" up front
		// and answers with VERIFY_CODE_PASSWORD_ERROR JSON otherwise. Because the code is then
		// non-empty, the call below always compares it.
		if (!isIgnoreNeedVerifyCode()) {
			String inputCode = servletRequest.getParameter("verifycode");
			if (StringUtils.isEmpty(inputCode)) {
				String resp = getLoginResponse(Constants.VERIFY_CODE_PASSWORD_ERROR, "");
				ActionUtil.writeResponseJson(servletResponse, resp);
				return false;
			}
		}
		
		return proveVerifyCode(servletRequest, servletResponse, needDelete);
	}
	
	/**
	 * 关于验证码
	 * 
	 * @param servletRequest
	 * @throws Exception
	 */
	public static boolean proveVerifyCode(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
			throws Exception {
		// needDelete true: a matched code is not written back to the cache.
		return proveVerifyCode(servletRequest, servletResponse, true);
	}
	
	/**
	 * 关于验证码，needDelete为false时校验成功后重新缓存本次的验证码
	 * 
	 * @param servletRequest
	 * @param servletResponse
	 * @param needDelete
	 * @return
	 * @throws Exception
	 */
	public static boolean proveVerifyCode(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
			boolean needDelete) throws Exception {
		// System property Ignore_verifycode set to "true" skips every check below.
		if (isIgnoreNeedVerifyCode()) {
			return true;// 忽略验证码检验
		}
		
		// The login user parameter is resolved to a user id through StrategeUtils; when none is
		// found a generic credentials error is thrown before any code is looked at.
		String mobile = servletRequest.getParameter(Constants.LOGIN_USER_KEY);
		Map<String, Object> map = StrategeUtils.getUserId(servletRequest, mobile);
		String userId = null;
		if ((map != null) && (map.get("userId") != null)) {
			userId = (String) map.get("userId");
		}
		
		if (userId == null) {
			throw new KDException(LoginErrorCode.loginBizException, new Object[] { String.format("用户名或密码错误...", "") });
		}
		
		// The tenant comes from the reverse-proxy header, falling back to the default tenant when
		// empty; it selects the account used for the failure-limit check.
		String tenantId = RevProxyUtil.getTenantCode(servletRequest);
		tenantId = getDefaultTenant(tenantId);
		String accountIdParameter = servletRequest.getParameter("accountId");
		LoginLangUtils.getLoginLanguage(servletRequest);
		Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);
		String inputCode = servletRequest.getParameter("verifycode");
		// 此标志，用来保存到缓存里，验证码，即缓存的key
		String loginId = servletRequest.getParameter("loginid");
		
		/*
		 * 1.是否达到密码错误上限，如果达到，则一定输入验证码
		 * 2.如果没有达到，则看用户是否有输入。如果输入了，就要判断，如果不正确则提示
		 */
		if ((StrategeUtils.isReachMaxTimes(userId, currentCenter)) || (!StringUtils.isEmpty(inputCode))) {
			String redirect = servletRequest.getParameter("redirect");
			if (redirect != null) {
				// Requests whose redirect target contains mobile.html are accepted without a code.
				if (redirect.contains("mobile.html")) {// 移动门户无验证码！
					return true;
				}
			}
			logger.info("验证码提示");
			// 需要检查验证码
			String validVerifyCode = CacheLoginData.getAttribute(CacheLoginData.getType4VerifyCode(), loginId);
			// Checks run in order: no input, then a missing cache entry (expired or unknown
			// loginId), then a case-insensitive mismatch; each writes a JSON error and returns
			// false.
			if (StringUtils.isEmpty(inputCode)) {// 未输入验证码
				String resp = getLoginResponse(Constants.VERIFY_CODE_PASSWORD_ERROR, "");
				ActionUtil.writeResponseJson(servletResponse, resp);
				return false;
			} else if (validVerifyCode == null) {
				String resp = getLoginResponse(1, "验证码超时，请刷新后重新输入！");
				ActionUtil.writeResponseJson(servletResponse, resp);
				return false;
			} else if (!validVerifyCode.equalsIgnoreCase(inputCode)) {
				String resp = getLoginResponse(1, "验证码错误，请重新输入！");
				ActionUtil.writeResponseJson(servletResponse, resp);
				return false;
			} else {
				// 成功匹配到验证码，不需要删除时重新缓存
				String vType = CacheLoginData.getType4VerifyCode();
				// With needDelete false the same code is stored again with a fresh timeout, so a
				// following request with this loginId can pass again. This method removes nothing
				// itself; needDelete true just skips the renewal.
				if (!needDelete) {
					CacheLoginData.setAttribute(vType, loginId, inputCode, Constants.verifyCode_timeout);
				}
				
				return true;
			}
		}
		
		// Below the failure limit and no code sent: nothing to check.
		return true;
	}
	
	/**
	 * 是否忽略验证码
	 * 
	 * @return
	 */
	public static boolean isIgnoreNeedVerifyCode() {
		// Only a value equal to "true", ignoring case, switches checks off; an absent property
		// keeps them on.
		if ("true".equalsIgnoreCase(System.getProperty("Ignore_verifycode"))) {
			return true;// 忽略验证码检验
		}
		
		return false;
	}
	
	/**
	 * Values are kept under the "yzjlkKeys" type keyed by user id; getYZJLKCache reads the same
	 * pair.
	 */
	public static void setYZJLKCache(String userId, String lkKey, int timeOut) {
		CacheLoginData.setAttribute("yzjlkKeys", userId, lkKey, timeOut);
	}
	
	public static String getYZJLKCache(String userId) {
		return CacheLoginData.getAttribute("yzjlkKeys", userId);
	}
	
	/**
	 * Renders a code image as a Base64 JPEG data URI and caches its text under a random UUID
	 * loginId for verifyCode_timeout. The JSON reply carries content, loginId and timeout; the
	 * client must send loginId back as "loginid" with its "verifycode". Failures are written as
	 * login JSON and not thrown, with a KDException keeping its own error code and anything else
	 * reported as code "1".
	 */
	public static void getVerifyCode(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			VerifyCode vc = new VerifyCode();
			BufferedImage bim = vc.getImage();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(bim, "JPEG", out);
			String content = Base64.encodeBase64String(out.toByteArray());
			response.setCharacterEncoding("UTF-8");
			response.setContentType("text/json;charset=UTF-8");
			String verifycode = vc.getText();
			String loginId = UUID.randomUUID().toString();
			String vType = CacheLoginData.getType4VerifyCode();
			CacheLoginData.setAttribute(vType, loginId, verifycode, Constants.verifyCode_timeout);
			Map<String, String> vCode = new HashMap<String, String>();
			vCode.put("content", "data:image/jpeg;base64," + content);
			vCode.put("loginId", loginId);
			vCode.put("timeout", String.valueOf(Constants.verifyCode_timeout));
			ActionUtil.writeResponseJson(response, JSONUtils.toString(vCode));
		} catch (KDException ex) {
			logger.error(ex);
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
	 * Counts sends per phone under the "resetpwd" type with key phone + "totalTime". The limit
	 * test uses the count before this call, and the count is incremented and stored either way.
	 * With SMS_SENDING_LIMIT 5, calls one to five see 0 to 4 and return false, and the sixth sees
	 * 5 and returns true. A non-numeric cached value throws NumberFormatException.
	 */
	public static boolean isReachSendingMax(String phone) {
		boolean isReachSendingMax = false;
		String total = CacheLoginData.getAttribute("resetpwd", phone + "totalTime");
		int totalCount = 0;
		if (total != null) {
			totalCount = Integer.parseInt(total);
			if (totalCount >= Constants.SMS_SENDING_LIMIT) {
				isReachSendingMax = true;
			}
		}
		totalCount++;
		// Every write resets the expiry to the seconds left until next midnight, so the counter
		// lasts until the day ends.
		CacheLoginData.setAttribute("resetpwd", phone + "totalTime", String.valueOf(totalCount), getSecondsNextDay());
		return isReachSendingMax;
	}
	
	/**
	 * Writes the text as UTF-8 and closes the stream, which ends the response body; nothing can be
	 * written after this call.
	 */
	public static void writeResponseResult(ServletResponse response, CharSequence result, String contentType)
			throws IOException {
		response.setContentType(contentType);
		OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(response.getOutputStream()),
				"utf-8");
		writer.write(result.toString());
		writer.flush();
		writer.close();
		return;
	}
	
	/**
	 * Sends the string as an octet-stream attachment with the URL-encoded file name, where a space
	 * becomes "+". Content-Length and the written bytes both use the platform default charset, so
	 * they agree. A null result writes nothing and sets no headers.
	 */
	public static void writeResponseString(HttpServletResponse response, String result, String fileName)
			throws IOException {
		if (result != null) {
			// 解决中文文件名乱码
			response.setContentType("application/octet-stream;charset=ISO8859-1");
			response.setHeader("Content-Disposition", "attachment;filename=\"" + URLEncoder.encode(fileName, "UTF-8") + "\"");
			response.setHeader("Content-Length", String.valueOf(result.getBytes().length)); // 设置下载内容大小
			
			InputStream is = new ByteArrayInputStream(result.getBytes());
			OutputStream os = response.getOutputStream();
			
			// Copies in chunks of DOWNLOAD_CACHE_SIZE bytes until read returns -1.
			byte[] b = new byte[Constants.DOWNLOAD_CACHE_SIZE];
			int len;
			while ((len = is.read(b)) != -1) {
				os.write(b, 0, len);
			}
			is.close();
			os.flush();
			os.close();
		}
		return;
	}
	
	/**
	 * Byte-array download; the content type is the servlet container's MIME type for the file
	 * name, with a charset suffix, and nothing is written when result is null.
	 */
	public static void writeResponseStream(HttpServletRequest request, HttpServletResponse response, byte[] result,
			String fileName) throws IOException {
		if (result != null) {
			String contentType = request.getServletContext().getMimeType(fileName);
			logger.info("contentType=" + contentType);
			response.setContentType(contentType + ";charset=UTF-8");
			response.setHeader("Content-Disposition", "attachment;filename=\"" + URLEncoder.encode(fileName, "UTF-8") + "\"");
			response.setHeader("Content-Length", String.valueOf(result.length)); // 设置下载内容大小
			
			InputStream is = new ByteArrayInputStream(result);
			OutputStream os = response.getOutputStream();
			
			byte[] b = new byte[Constants.DOWNLOAD_CACHE_SIZE];
			int len;
			while ((len = is.read(b)) != -1) {
				os.write(b, 0, len);
			}
			is.close();
			os.flush();
			os.close();
		}
	}
	
	/**
	 * True only for paths starting with "/kdctlres/".
	 */
	public static boolean isDownloadPlugin(HttpServletRequest request, String path) {
		request.getContextPath();
		boolean isNewDownload = false;
		// 是否下载CTR控件
		if (path.startsWith("/kdctlres/")) {
			isNewDownload = true;
		}
		return isNewDownload;
	}
	
	/**
	 * Seconds from now until the next local midnight in the default time zone; at 23:30:00 this
	 * gives 1800. Adding one day of year rolls across the year end as Calendar does.
	 */
	public static int getSecondsNextDay() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, 1);// 明天
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// Integer division drops the leftover milliseconds.
		Long seconds = (cal.getTimeInMillis() - System.currentTimeMillis()) / 1000;
		return seconds.intValue();
	}
	
	// 获取自定义配置参数
	public static Map<String, Object> getCustomDataMap(HttpServletRequest request) throws Exception, IOException {
		// Reads the tenant's login configuration JSON from the MC service under a fixed key and
		// copies the usable entries. Entries are dropped when the key is empty, the value is null,
		// the value is the string "null", or the value prints as empty. Keys ending in "img", in
		// any case, get their value turned into a full image URL. For example
		// {"tabimg":"a.ico","x":"null"} gives tabimg as a full URL and no x. With no configuration
		// the map is empty.
		String key = "_tenant_login_config_values_";
		String tenantId = RevProxyUtil.getTenantCode(request);
		request.getParameter("accountId");
		LoginMCService loginMCService = LoginMCService.create();
		String jasonValue = loginMCService.getMCData(tenantId, key);
		Map<String, Object> returnMap = new HashMap<String, Object>();
		if (StringUtils.isNotEmpty(jasonValue)) {
			RevProxyUtil.getURLContextPath(request);
			Map<String, Object> tenants = (Map<String, Object>) JSONUtils.cast(jasonValue, HashMap.class, true);
			tenants.forEach((k, v) -> {
				if ((StringUtils.isNotEmpty(k)) && (v != null)) {
					if (v instanceof java.lang.String) {
						if ("null".equals((String) v)) {
							// Inside the lambda, return skips only this entry.
							return;
						}
					}
					String vValue = String.valueOf(v);
					if (StringUtils.isNotEmpty(vValue)) {
						if (k.toLowerCase().endsWith("img")) {
							returnMap.put(k, UrlService.getImageFullUrl(String.valueOf(v)));
						} else {
							returnMap.put(k, v);
						}
					}
				}
			});
		}
		return returnMap;
	}
	
	/**
	 * Builds the HTML shell that loads the startup script. The CDN base is the kdweb_cdn parameter
	 * when it passes the character check, else the cdn.server.path property, else "." for
	 * same-origin loading. The current time in milliseconds is the version query, so every
	 * response forces fresh script URLs.
	 */
	public static String getIndexHtml(HttpServletRequest request) {
		// localhost:8080/app0/ierp/index.html
		String path = request.getRequestURI();
		// /app0
		String context = request.getContextPath();
		boolean debug = "true".equals(request.getParameter("kdweb_debug"));// debug模式
		String debugcdnUrl = request.getParameter("kdweb_cdn");// cdn地址
		// 本地debug=http(s)://localhost:8081 cdn地址为http(s)://localhost:8081，http(s)://
		// 取决于浏览器的http or https
		// 发布(debug参数未传)={context}/ierp/openapi
		String cdnURL = ".";
		String startupFileName = "startup";
		long version = System.currentTimeMillis();
		// 如果设置了debug方式,则采用debug方式的cdn服务器地址,否则采用相对地址,同域名访问
		if (!StringUtils.isEmpty(debugcdnUrl) && debugcdnUrl.matches("[A-Za-z0-9:/._~%?=&+@\\[\\]\\-]*")) {
			cdnURL = debugcdnUrl;
		} else {
			String configCDNURL = System.getProperty("cdn.server.path");
			if (StringUtils.isNotEmpty(configCDNURL)) {
				cdnURL = configCDNURL;
			}
		}
		// 去除后缀字符串。
		String xpath = null;
		if (path != null) {
			// Every occurrence of context + "/" is removed; for "/app0/mobile.html" with context
			// "/app0" this leaves "mobile.html".
			xpath = path.replace(context + "/", "");
		}
		// 判断是否是移动端的入口页面
		boolean isMobile = false;
		if ((xpath != null) && (xpath.toLowerCase().startsWith("mobile.html"))) {
			startupFileName = "startup-m";
			isMobile = true;
		}
		if (debug) {
			// For example a mobile page in debug mode loads "startup-m-debug.js".
			startupFileName += "-debug";
		}
		StringBuilder contentBuilder = new StringBuilder();
		// When the tenant has uploaded client files, the page also sets a global pointing at the
		// ISV's index script.
		boolean hasFile = LoginUtils.hasWebClientFiles();
		if (isMobile) {
			String customJSPath = hasFile
					? "window.__kd_custome_js__ = '" + cdnURL + "/isv/" + getISVFromWebClientFiles() + "/globalfiles/index_m.js?v="
							+ version + "';"
					: "";
			contentBuilder
					.append("<!DOCTYPE html><html><head><meta charset='UTF-8'><meta http-equiv='Pragma' content='no-cache'>")
					.append("<meta http-equiv='Cache-Control' content='no-cache,no-store'>")
					.append("<meta http-equiv='expires' content='0'><meta http-equiv='Content-Type' content='text/html;charset=utf-8'>")
					.append("<meta content='width=device-width, initial-scale=1.0,minimum-scale=1.0, maximum-scale=1.0, user-scalable=no' name='viewport'>")
					.append("<meta content='yes' name='apple-mobile-web-app-capable'>")
					.append("<meta content='black' name='apple-mobile-web-app-status-bar-style'>")
					// 禁止iphone 识别页面中的电话号码等信息
					.append("<meta content='telephone=no' name='format-detection'>").append("<script>")
					.append("window.__kd_cdnPath__ = '").append(cdnURL).append("';").append(customJSPath).append("</script>")
					.append("<script type='text/javascript'  src='").append(cdnURL).append("/public/js/").append(startupFileName)
					.append(".js?v=").append(version).append("'></script>").append("</head></html>");
		} else {
			// Defaults may be replaced by the tenant's tabword, tabimg and welcomemsg. Any
			// failure, including a ClassCastException from a non-string value, is logged and
			// leaves all three defaults, since every cast runs before any assignment.
			String title = "金蝶云苍穹";
			String icoUrl = cdnURL + "/public/thirdjs/image/favicon.ico?v=" + version;
			String welcomeMsg = "欢迎登录金蝶云苍穹";
			try {
				Map<String, Object> returnMap = getCustomDataMap(request);
				String customTitle = (String) returnMap.get("tabword");
				String customIcoURL = (String) returnMap.get("tabimg");
				String customWelcomeMsg = (String) returnMap.get("welcomemsg");
				if (kd.bos.util.StringUtils.isNotEmpty(customTitle)) {
					title = customTitle;
				}
				if (kd.bos.util.StringUtils.isNotEmpty(customIcoURL)) {
					icoUrl = customIcoURL;
				}
				
				if (kd.bos.util.StringUtils.isNotEmpty(customWelcomeMsg)) {
					welcomeMsg = customWelcomeMsg;
				}
			} catch (Exception e) {
				logger.error(e);
			}
			String customJSPath = hasFile
					? "window.__kd_custome_js__ = '" + cdnURL + "/isv/" + getISVFromWebClientFiles() + "/globalfiles/index.js?v="
							+ version + "';"
					: "";
			contentBuilder.append(
					"<!DOCTYPE html><html><head><meta charset='UTF-8'><meta http-equiv='X-UA-Compatible' content='IE=Edge'>")
					.append("<meta http-equiv='Pragma' content='no-cache'><meta http-equiv='Cache-Control' content='no-cache,no-store'>")
					.append("<meta http-equiv='expires' content='0'><meta name='renderer' content='webkit'>")
					.append("<meta name='viewport' content='width=device-width, initial-scale=1'>").append("<title>").append(title)
					.append("</title>").append("<link rel='icon' type='image/x-icon' href='").append(icoUrl).append("' />")
					.append("<script>").append("window.__kd_cdnPath__ = '").append(cdnURL).append("';")
					.append("window.__kd_welcomemsg__ = '").append(welcomeMsg).append("';").append(customJSPath).append("</script>")
					.append("<script type='text/javascript'  src='").append(cdnURL).append("/public/js/").append(startupFileName)
					.append(".js?v=").append(version).append("'></script>").append("</head></html>");
		}
		return contentBuilder.toString();
	}
	
	/**
	 * Uses the current request's tenant to fetch the attached client files and returns their ISV;
	 * with no request context, no record or a lookup error, the built-in default name stays.
	 */
	private static String getISVFromWebClientFiles() {
		String isv = "kingdee";
		RequestContext context = RequestContext.get();
		if (context != null) {
			LoginMCService loginMCService = LoginMCService.create();
			WebClientFiles clientFiles;
			try {
				clientFiles = loginMCService.getWebClientFiles(context.getTenantId(),
						"_tenant_login_config_" + context.getTenantId() + "_attachfiles");
				if (clientFiles != null) {
					isv = clientFiles.getIsv();
				}
			} catch (Exception e) {
				logger.error("获取ISV失败", e);
			}
		}
		return isv;
	}
	
	/**
	 * 客户端文件是否存在
	 * 
	 * @return
	 */
	public static boolean hasWebClientFiles() {
		// MC systems always report no files. Otherwise the tenant's files key must hold a
		// non-empty value other than the string "null"; a lookup error is logged and counts as no
		// files.
		if (LoginUtils.isMCSystem()) {
			return false;
		}
		boolean hasFile = false;
		String key = "_tenant_login_config_files_";
		try {
			RequestContext context = RequestContext.get();
			if (context != null) {
				LoginMCService loginMCService = LoginMCService.create();
				String jasonValue = loginMCService.getMCData(context.getTenantId(), key);
				hasFile = StringUtils.isNotEmpty(jasonValue) && !"null".equals(jasonValue);
			}
		} catch (Exception e) {
			logger.error(e);
		}
		return hasFile;
	}
	
	/**
	 * Chooses the user lookup by the auth result's user type. For the numeric-id type, user must
	 * parse as a long or NumberFormatException is thrown, while the other types pass the language
	 * name too. An unhandled type leaves userInfo null.
	 */
	public static Map<String, String> getUserInfoByUserResult(Lang lang, Account currentCenter, UserAuthResult uar,
			String user) {
		Map<String, String> userInfo = null;
		// type 分别属于 邮箱，用户手机号，云之家id,工号 ，登录用户名,来此类型进行校验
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
		
		case WorkerNumber:
			userInfo = LoginUserService.getErpUserInfoByNumber(currentCenter, user, lang.name());
			break;
		
		case UserName:
			userInfo = LoginUserService.getErpUserInfoByUserName(currentCenter, user, lang.name());
			break;
		default:
			break;
		}
		// Missing info, a "success" flag equal to Constants.NO, or fewer than two entries all
		// count as an unknown account.
		if ((userInfo == null) || (Constants.NO.equalsIgnoreCase(userInfo.get("success"))) || (userInfo.size() < 2)) {
			throw new KDException(LoginErrorCode.loginBizException, new Object[] { "您的账号在系统中不存在!" });
		}
		return userInfo;
	}
	
	/**
	 * True for paths starting with index.html or mobile.html after the context, and for the bare
	 * context root. With context "/app0", "/app0/" becomes "" and passes, while "/app0" has no
	 * "/app0/" to remove and fails.
	 */
	public static boolean isIndexHTML(HttpServletRequest request) {
		boolean isIndexHTML = false;
		String path = request.getRequestURI();
		String context = request.getContextPath();
		// 去除后缀字符串。
		String xpath = null;
		// http://localhost:8080/web-MC-editsa/login.html
		if (path != null) {
			xpath = path.replace(context + "/", "");
		}
		// // http://localhost:8080/web-MC-editsa/或者http://localhost:8080/web-MC-editsa
		if ((xpath != null) && ((xpath.toLowerCase().startsWith("index.html"))
				|| (xpath.toLowerCase().startsWith("mobile.html")))) {
			isIndexHTML = true;
		}
		// The empty remainder is the context root requested with a trailing slash.
		if ((xpath != null) && (!isIndexHTML) && (StringUtils.isEmpty(xpath))) {
			isIndexHTML = true;
		}
		return isIndexHTML;
	}
	
	/**
	 * Matches "portal/..." and any remainder that both starts and ends with "portal", which
	 * includes a bare "portal".
	 */
	public static boolean isPortal(HttpServletRequest request) {
		boolean isPortal = false;
		String path = request.getRequestURI();
		String context = request.getContextPath();
		// 去除后缀字符串。
		String xpath = null;
		// http://localhost:8080/web-MC-editsa/login.html
		if (path != null) {
			xpath = path.replace(context + "/", "");
		}
		// http://localhost:8080/web-login/portal/
		// http://localhost:8080/web-login/portal/index.html
		if ((xpath != null) && ((xpath.toLowerCase().startsWith("portal/"))
				|| ((xpath.toLowerCase().startsWith("portal")) && (xpath.toLowerCase().endsWith("portal"))))) {
			isPortal = true;
		}
		return isPortal;
	}
	
	/**
	 * Prefix check on the stripped path for login.html or login-mobile.html, ignoring case.
	 */
	public static boolean isRootLoginPage(HttpServletRequest request) {
		boolean isRoot = false;
		String path = request.getRequestURI();
		String context = request.getContextPath();
		// 去除后缀字符串。
		String xpath = null;
		// http://localhost:8080/web-MC-editsa/login.html
		if (path != null) {
			xpath = path.replace(context + "/", "");
		}
		if ((xpath != null) && ((xpath.toLowerCase().startsWith("login.html"))
				|| (xpath.toLowerCase().startsWith("login-mobile.html")))) {
			isRoot = true;
		}
		return isRoot;
	}
	
	/**
	 * Writes the HTML as UTF-8 and closes the output stream, ending the response.
	 */
	public static void outputString(HttpServletResponse servletResponse, String html) throws IOException {
		servletResponse.setContentType("text/html");
		OutputStreamWriter writer = new OutputStreamWriter(servletResponse.getOutputStream(), "utf-8");
		writer.write(html.toString());
		writer.flush();
		writer.close();
	}
	
	/**
	 * Fallback tenant code used when the proxy supplies none.
	 */
	private static String getDefaultTenant(String headerTenantId) {
		if (StringUtils.isEmpty(headerTenantId)) {
			headerTenantId = "bos_dev_branch";
		}
		return headerTenantId;
	}
	
	/**
	 * Allows any origin and echoes back the headers and method named in the preflight request.
	 */
	public static void allowCrossDomain(HttpServletRequest request, HttpServletResponse response) {
		response.setHeader("Access-Control-Allow-Origin", "*");
		response.setHeader("Access-Control-Allow-Headers", request.getHeader("Access-Control-Request-Headers"));
		response.setHeader("Access-Control-Allow-Credentials", "true");
		response.setHeader("Access-Control-Allow-Methods", request.getHeader("Access-Control-Request-Method"));
	}
	
	/**
	 * Streams a file as an attachment with no Content-Length. Files ending in .js are decoded as
	 * UTF-8 and re-encoded as UTF-8, while every other file is copied byte for byte.
	 */
	public static void writeResponseStream(HttpServletRequest request, HttpServletResponse response, File lastFile,
			String fileName) throws IOException {
		String contentType = request.getServletContext().getMimeType(fileName);
		logger.info("contentType=" + contentType);
		response.setContentType(contentType + ";charset=UTF-8");
		response.setHeader("Content-Disposition", "attachment;filename=\"" + URLEncoder.encode(fileName, "UTF-8") + "\"");
		// JS文件按UTF-8字符读取后输出，其余文件按字节输出
		if ((fileName != null) && (fileName.toLowerCase().endsWith(".js"))) {
			InputStreamReader isr = new InputStreamReader(new FileInputStream(lastFile),
					Charset.forName("UTF-8"));
			try {
				StringBuffer sb = new StringBuffer("");
				// A one-char buffer means each append adds exactly the char just read; a larger
				// buffer would append stale chars after a short read, because append takes the
				// whole array.
				char[] chars = new char[1];
				while ((isr.read(chars)) != -1) {
					sb.append(chars);
				}
				OutputStream os = response.getOutputStream();
				os.write(sb.toString()
						.getBytes(Charset.forName("utf-8")));
				os.flush();
				os.close();
			} finally {
				// The reader is closed even when writing to the response fails.
				isr.close();
			}
		} else {
			InputStream inputStream = new FileInputStream(lastFile);
			try {
				OutputStream os = response.getOutputStream();
				byte[] b = new byte[Constants.DOWNLOAD_CACHE_SIZE];
				int temp = 0;
				while ((temp = inputStream.read(b)) != -1) {
					os.write(b, 0, temp);
				}
				os.flush();
				os.close();
			} finally {
				inputStream.close();
			}
		}
	}
	
	/**
	 * 获取审计日志所用
	 * 
	 * @param globalSessionId
	 * @return
	 */
	public static String getAccountIdByCookie(String globalSessionId) {
		// Reads a fixed set of session attributes through the DAO for this session id and returns
		// accountId, or null when the session has no attributes.
		SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
		Map<String, String> sessionInfo = sessionDAO.getAttributesAsMap(new String[] { "tenantId", "sandboxId",
				"language", "userId", "userName", "userOpenId", "orgId", "userType", "yzjAppId", "yzjAppTicket",
				"accountId", "uid" });
		String accountId = null;
		if (sessionInfo != null) {
			accountId = sessionInfo.get("accountId");
		}
		return accountId;
	}
	
	/**
	 * 设置accountId对应的eid和key的缓存
	 * 
	 * @param currentCenter
	 */
	public static void setCachkeyData(Account currentCenter) {
		// Rewrites the cached Eid and key data when the account's entry is missing or empty, or
		// when its stored KeyData differs from the account's key file; a matching entry is left
		// alone.
		if (currentCenter == null) {
			return;
		}
		Map<String, String> cacheKey = CacheLoginData.getCache(CacheLoginData.getType4YzjEKey(currentCenter.getAccountId()));
		if ((cacheKey == null) || (cacheKey.size() == 0)) {
			resetDateKey(currentCenter);
		} else if ((cacheKey.get("KeyData") != null) && (!cacheKey.get("KeyData").equals(currentCenter.getKeyFile()))) {
			resetDateKey(currentCenter);
		}
	}
	
	/**
	 * 获取到的数据key的内容与Eid一起放到缓存中，将key文件替换
	 * 
	 * @param currentCenter
	 */
	private static void resetDateKey(Account currentCenter) {
		// Both values go into one cache hash keyed by the account's Eid/key type.
		if (currentCenter == null) {
			return;
		}
		logger.info("@Yunzhijia_Login...开始缓存租户的Eid和Key文件。");
		Map<String, String> mpYzjEidKeyData = new HashMap<String, String>();
		// a Redis hash holds no null: a data center without collaboration platform keeps "" there
		mpYzjEidKeyData.put("Eid", currentCenter.getEid() == null ? "" : currentCenter.getEid());
		mpYzjEidKeyData.put("KeyData", currentCenter.getKeyFile() == null ? "" : currentCenter.getKeyFile());
		CacheLoginData.setAttributes(CacheLoginData.getType4YzjEKey(currentCenter.getAccountId()), mpYzjEidKeyData);
		logger.info("@Yunzhijia_Login...完成缓存租户的Eid和Key文件。");
	}
	
	/**
	 * 在安全设置里面使用
	 * 在安全设置里面允许游客访问的地址，获取游客信息存放在session
	 * @param request
	 * @param response
	 * @return
	 */
	public static String loginByGuestUser(HttpServletRequest request, HttpServletResponse response) {
		// Opens a session only when the "userId" header or parameter equals the guest name,
		// ignoring case. The session uses the fixed guest user map, the request's language and
		// remote host, the web client type and the third-party token timeout. Any other caller
		// gets null.
		String userSessionId = null;
		String userId = LoginUtils.getParamerter(request, "userId");
		if (Constants.GUEST_USER_NAME.equalsIgnoreCase(userId)) {
			//游客登录
			String accountIdParameter = getParamerter(request, "accountId");
			String tenantId = RevProxyUtil.getTenantCode(request);
			Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);
            Map<String, String> user = getClientUserInfo();
            userSessionId = SessionUtils.createNewSession(request,response, currentCenter, LoginLangUtils.getLoginLanguage(request), NetAddressUtils.getRemoteHost(request), user, LoginClientEnum.WEB, ThirdAPIAPPUtils.getTokenTimeout());
		}
		return userSessionId;
	}

	/**
	 * 针对部分API地址，允许用游客用户访问
	 * @param servletRequest
	 * @return
	 */
	public static String handleAPIByGuestUser(ServletRequest servletRequest,HttpServletResponse response) {
		// For request paths on the guest list, opens a guest session for the account found from
		// accountId and returns its id; other paths get null. The trailing false argument is the
		// only difference from the session created by loginByGuestUser.
		String userSessionId = null;
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		if (isAPIGuestUrl(request)) {
			//游客登录
			String accountIdParameter = "";
			if ("post".equalsIgnoreCase(request.getMethod())) {
				// The thread-local context must be set up from this request before get() and
				// getPostData can read the JSON body.
				ApiRequestContext.initThreadLocal(request, response);
			    ApiRequestContext ctx = ApiRequestContext.get();
			    Map<String ,String> mapReq = ctx.getPostData(HashMap.class);
			    if (mapReq != null) {
			    	accountIdParameter = mapReq.get("accountId");
			    }
			    
			} else {
				// Non-POST requests take accountId from the header first, then the parameter.
				accountIdParameter = getParamerter(request, "accountId");
			}
			String tenantId = RevProxyUtil.getTenantCode(request);
			Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);
            Map<String, String> user = getClientUserInfo();
            userSessionId = SessionUtils.createNewSession(request,response, currentCenter, LoginLangUtils.getLoginLanguage(request), NetAddressUtils.getRemoteHost(request), user, LoginClientEnum.WEB, ThirdAPIAPPUtils.getTokenTimeout(),false);
		}
		return userSessionId;
	}

	/**
	 * Unlike the page checks, only the context is removed, so the remainder keeps its leading
	 * slash. With context "/ierp", "/ierp/kapi/app/mc/UpgradeService" matches its list entry.
	 */
	private static boolean isAPIGuestUrl(HttpServletRequest request) {
		boolean isGuestAPI = false;
		String path = request.getRequestURI();
		String context = request.getContextPath();
		// 去除后缀字符串。 	 http://localhost:8080/web-MC-editsa/login/api
		String xpath = null;
		if (path != null) {
			xpath = path.replace(context, "");
		}
		for (String url : API_GUEST_USER_LIST) {
			if (isIncludeURl(xpath, url)) {
				isGuestAPI = true;
				break;
			}
		}
		return isGuestAPI;
	}

	/**
	 * Plain prefix test, so "/datasave/getx" also matches "/datasave/get"; a null path is never
	 * included.
	 */
	public static boolean isIncludeURl(String path, String url) {
		boolean isGuest = false;
		if ((path != null) && path.startsWith(url)) {
			isGuest = true;
		}
		return isGuest;
	}

	/**
	 * A new map on each call with the guest identity: org "0", the guest id and name, an empty
	 * open id and userType "1".
	 */
	public static Map<String, String> getClientUserInfo() {
		Map<String, String> user = new HashMap<String, String>();
		user.put("forgid", "0");
		user.put("fid", Constants.GUEST_USER_ID);
		user.put("ftruename", Constants.GUEST_USER_NAME);
		user.put("fopenid", "");
		user.put("userType", "1");
		return user;

	}
	
	/**
	 * 优先去Header头信息，其次从request的内容里面读取
	 * @param request
	 * @param parameter
	 * @return
	 */
	private static String getParamerter(HttpServletRequest request, String parameter) {
		// Header wins over request parameter; an empty result from both becomes null.
		String returnValue = null;
		String parameterValue = request.getHeader(parameter);
		if (StringUtils.isEmpty(parameterValue)) {
			parameterValue = request.getParameter(parameter);
		}
		
		if (StringUtils.isNotEmpty(parameterValue)) {
			returnValue = parameterValue;
		}
		
		return returnValue;
	}
	
	public static SessionInfo getSessinInfoBySessionId(String sessionId) {
		// Builds a SessionInfo only when both tenantId and userId are stored; otherwise the result
		// is null. A missing orgId becomes 0, and a non-numeric one throws NumberFormatException.
		// accountId defaults to "", and loginOrg is set only when present.
		Map<String,String> sessionInfo = null;
		SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionId);
		SessionInfo si = null;
		sessionInfo = sessionDAO.getAttributesAsMap(new String[] { "tenantId", "sandboxId","language", "userId", "userName", 
				"userOpenId", "orgId", "userType", "yzjAppId", "yzjAppTicket","accountId","uid","loginOrg","client" });
		if ((sessionInfo != null) && (sessionInfo.size() > 0)) {
			String tenantId = sessionInfo.get("tenantId");
			String sandboxId = sessionInfo.get("sandboxId");
			String userId = sessionInfo.get("userId");
			long orgId = 0;
			if (!StringUtils.isEmpty(sessionInfo.get("orgId"))) {
				orgId = Long.valueOf(sessionInfo.get("orgId"));
			}
			
			if ((tenantId != null) && (userId != null)) {
				String lang = sessionInfo.get("language");
				String userName = sessionInfo.get("userName");
				String userOpenId = sessionInfo.get("userOpenId");
				String userType = sessionInfo.get("userType");
				String yzjAppId = sessionInfo.get("yzjAppId");
				String yzjAppTicket = sessionInfo.get("yzjAppTicket");
				String uId = sessionInfo.get("uid");
				String loginOrg = sessionInfo.get("loginOrg");
				String accountId = "";
				if(sessionInfo.get("accountId") != null ) {
					accountId = sessionInfo.get("accountId");
				}
				si = new SessionInfo();
				
				si.setTenantId(tenantId);
				si.setSandboxId(sandboxId);
				si.setOrgId(String.valueOf(orgId));
				si.setUserId(userId);
				si.setUserName(userName);
				si.setUserOpenId(userOpenId);
				si.setUserType(userType);
				si.setYzjAppId(yzjAppId);
				si.setYzjAppTicket(yzjAppTicket);
				si.setLanguage(lang);
				si.setUid(uId);
				if(loginOrg != null) {
					si.setLoginOrg(loginOrg);
				}
				si.setAccountId(accountId);
			}
		}
		return si;
	}

	/**
	 * 关于多门户一体化的MC模块，需要对特定URL进行处理
	 * 
	 * @param request
	 * @param response
	 * @param filterChain
	 * @return
	 */
	public static boolean isHandledByMCFilter(HttpServletRequest request, HttpServletResponse response,
			FilterChain filterChain) {
		// Acts only on an MC system whose tenant.code.type maps to the config type. MC setup paths
		// go straight down the filter chain. Otherwise a tenant with no data-center property is
		// redirected to dataBaseSetting.html, with "?single=true" in lightweight mode. Index pages
		// are then sent to the MC console when formId is absent or equals pc_main_console.
		// Exceptions are written as login JSON, and the method returns whatever isHandled held by
		// then.
		boolean isHandled = false;
		try {
			if (isMCSystem()) {
				boolean isPrivateClould = isPrivateClould();
				if (isPrivateClould) {
					String path = request.getServletPath();
					if ((path.contains("login-mc.html")) || (path.contains("dataBaseSetting.html"))
							|| (path.contains("dbSetting.do")) || (path.contains("/mc/"))) {
						request.getParameter("test");
						filterChain.doFilter(request, response);
						isHandled = true;
					}
					// 判断数据中心是否设置！
					if (!isHandled) {
						String tenantCode = RevProxyUtil.getTenantCode(request);
						// For example tenant "t1" reads the property "mc.tenant.t1.data".
						String dbString = System.getProperty(String.format(MC_TENANT_ALLDATA_KEY, tenantCode));
						// 地址栏里面传过来的租户信息
						String accountIdParameter = "";
						if (StringUtils.isEmpty(dbString)) {
							String mainWebSite = RevProxyUtil.getURLContextPath(request);
							if (mainWebSite == null) {
								mainWebSite = "";
							}
							String redirectTo = String.format("%sdataBaseSetting.html", mainWebSite);
							if (LoginUtils.isMCSingleMode()) {
								redirectTo = String.format("%sdataBaseSetting.html?single=true", mainWebSite);
							}
							HttpUtils.sendRedirect(request, response, redirectTo);
							isHandled = true;
						}
						if (LoginUtils.isIndexHTML(request)) {
							boolean isNeedRedirect = false;
							if (StringUtils.isNotEmpty(request.getParameter("formId"))) {
								if ("pc_main_console".equals(request.getParameter("formId"))) {
									isNeedRedirect = true;
								}
							} else {
								isNeedRedirect = true;
							}
							if (isNeedRedirect) {
								String mainWebSite = RevProxyUtil.getURLContextPath(request);
								String redirectTo = mainWebSite
										+ "?formId=mc_main_console#/dform?formId=mc_main_console";
								HttpUtils.sendRedirect(request, response, redirectTo);
								isHandled = true;
							}
						}
					}
				}
			}
		} catch (KDException ex) {
			// The error is answered as login JSON, and an IOException while writing it is only
			// printed.
			logger.error(ex);
			ErrorCode code = ex.getErrorCode();
			String resp = "";
			try {
				resp = getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
				ActionUtil.writeResponseJson(response, resp);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			logger.error(e);
			// Other failures are wrapped as a login business exception so the client still gets
			// the same JSON shape.
			KDException kdException = new KDException(LoginErrorCode.loginBizException,
					new Object[] { "系统错误，请联系系统管理员！\n" + e.getMessage() });
			try {
				String resp = getLoginResponse(String.valueOf(kdException.getErrorCode().getCode()), kdException.getMessage());
				ActionUtil.writeResponseJson(response, resp);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
		}
		return isHandled;
	}
	
	/**
	 * True only when the tenant.code.type property maps to the enum's config constant.
	 */
	public static boolean isPrivateClould() {
		boolean isPrivateClould = false;
		String configue = System.getProperty("tenant.code.type");
		TenantConfigTypeEnum configType = TenantConfigTypeEnum.getTenantConfigTypeByString(configue);
		if (TenantConfigTypeEnum.config.equals(configType)) {
			isPrivateClould = true;
		}
		return isPrivateClould;
	}
	
	/**
	 * Reads the isMC property, trimmed and lower-cased, on every call and logs both the raw and
	 * the derived value.
	 */
	public static boolean isMCSystem() {
		boolean isMCSystem = false;
		String isMC = System.getProperty("isMC");
		logger.info("isMC=" + isMC);
		if (isMC != null) {
			if ("true".equals(isMC.trim().toLowerCase())) {
				isMCSystem = true;
			}
		}
		logger.info("isMCSystem=" + isMCSystem);
		return isMCSystem;
	}
	
	/**
	 * Uses getProperty, so the lightweightdeploy environment variable takes precedence over the
	 * system property.
	 */
	public static boolean isMCSingleMode() {
		boolean isMCSingleMode = false;
		String isMC = LoginUtils.getProperty("lightweightdeploy");
		if (isMC != null) {
			if ("true".equals(isMC.trim().toLowerCase())) {
				isMCSingleMode = true;
			}
		}
		return isMCSingleMode;
	}
	
	/**
	 * An environment variable wins; only a missing or empty one falls back to the system property.
	 */
	public static String getProperty(String string) {
		String returnValue = System.getenv(string);
		if (StringUtils.isEmpty(returnValue)) {
			returnValue = System.getProperty(string);
		}
		return returnValue;
	}
	
	public static boolean isSelfEnvironment(String url, HttpServletRequest request) {
		boolean isSelf = true;//是否自环境，不能去请求自己的环境
		if (StringUtils.isNotEmpty(url)) {
			String localUrl = UrlService.getDomainContextUrlByTenantCode(RevProxyUtil.getTenantCode(request));
			if (StringUtils.isNotEmpty(localUrl)) {
				boolean isOK = true;
				if (startHttps(url)) {
					if (startHttps(localUrl)) {//都是https开始
						if (url.toLowerCase().startsWith(localUrl.toLowerCase())) {

						} else {
							isOK = false;
						}
					} else {//只有url起始是https的
						String removeHttpsUrl = removeHttps(url);
						if (removeHttpsUrl.toLowerCase().startsWith(localUrl.toLowerCase())) {
							
						} else {
							isOK = false;
						}
					}
					
				}
				// A url cannot start with both schemes, so at most one of the two blocks changes
				// isOK.
				if (isOK) {
					if (startHttp(url)) {
						if (startHttp(localUrl)) {//都是http开始
							if (url.toLowerCase().startsWith(localUrl.toLowerCase())) {
								
							} else {
								isOK = false;
							}
						} else {//只有url起始是http的
							String removeHttpUrl = removeHttp(url);
							if (removeHttpUrl.toLowerCase().startsWith(localUrl.toLowerCase())) {
								
							} else {
								isOK = false;
							}
						}
						
					}
				}
				if (!isOK) {
					isSelf = false;
				}
			}
		}
		return isSelf;
	}
	
	private static String removeHttps(String url) {
		String returnValue = url;
		if (StringUtils.isNotEmpty(url) && startHttps(url)) {
			int length = HTTPS_START_STRING.length();
			returnValue = url.substring(length);
		}
		return returnValue;
	}
	
	private static String removeHttp(String url) {
		String returnValue = url;
		if (StringUtils.isNotEmpty(url) && startHttp(url)) {
			int length = HTTP_START_STRING.length();
			returnValue = url.substring(length);
		}
		return returnValue;
	}

	private static boolean startHttps(String url) {
		return startWithPrefix(url, HTTPS_START_STRING);
	}
	
	private static boolean startHttp(String url) {
		return startWithPrefix(url, HTTP_START_STRING);
	}
	
	/**
	 * The test ignores case and leading whitespace.
	 */
	private static boolean startWithPrefix(String url, String prefix) {
		boolean returnValue = false;
		if (StringUtils.isNotEmpty(url) && url.toLowerCase().trim().startsWith(prefix)) {
			returnValue = true;
		}
		return returnValue;
	}
	
	/**
	 * Fixed PC login shell that loads ./login/js/startup.js relative to the page URL; the 8-digit
	 * random query makes browsers fetch the script again.
	 */
	public static String getLoginPage(HttpServletRequest request) {
		//使用纯文本，防止其他资源碎片混乱
		String contentBuilder = String.format("<!DOCTYPE html><html><head><meta charset='UTF-8'>"
				// IE渲染模式，ie=Edge表示当前版本最新模式
				+ "<meta http-equiv='X-UA-Compatible' content='IE=Edge'>"
				// 禁止缓存
				+ "<meta http-equiv='Pragma' content='no-cache'>"
				+ "<meta http-equiv='Cache-Control' content='no-cache,no-store'>"
				+ "<meta http-equiv='expires' content='0'>"
				// 指定webkit内核运行，如双核浏览器
				+ "<meta name='renderer' content='webkit'>"
				+ "<meta name='viewport' content='width=device-width, initial-scale=1'>"
				+ "<script type='text/javascript' src='./login/js/startup.js?v=%s'></script>"
				+ "</head></html>", StringUtils.randomNumber(8));
		return contentBuilder;
	}
	
	/**
	 * Mobile counterpart of getLoginPage that loads startup-m.js with the same random query.
	 */
	public static String getLoginMobilePage(HttpServletRequest request) {
		//使用纯文本，防止其他资源碎片混乱
		String contentBuilder = String.format("<!DOCTYPE html><html><head>"
				// 禁止缓存
				+ "<meta http-equiv='Pragma' content='no-cache'>"
				+ "<meta http-equiv='Cache-Control' content='no-cache,no-store'>"
				+ "<meta http-equiv='expires' content='0'>"
				+ "<meta http-equiv='Content-Type' content='text/html;charset=utf-8'>"
				+ "<meta content='width=device-width, initial-scale=1.0,minimum-scale=1.0, maximum-scale=1.0, user-scalable=no' name='viewport'>"
				+ "<meta content='yes' name='apple-mobile-web-app-capable'>"
				+ "<meta content='black' name='apple-mobile-web-app-status-bar-style'>"
				// 禁止iphone 识别页面中的电话号码等信息
				+ "<meta content='telephone=no' name='format-detection'>"
				+ "<script type='text/javascript' src='./login/js/startup-m.js?v=%s'></script>"
				+ "</head></html>", StringUtils.randomNumber(8));
		return contentBuilder;
	}
	
	/**
	 * Writes {"success": false, "msg": message} as JSON.
	 */
	public static void outputSMSError(HttpServletResponse servletResponse, String message) throws IOException {
		Map<String, Object> mpData = new HashMap<String, Object>();
		mpData.put("success", false);
		mpData.put("msg", message);
		String result = JSONUtils.toString(mpData);
		ActionUtil.writeResponseJson(servletResponse, result);
	}
	
	/**
	 * 动态获取租户是否需要使用登录密码因子
	 * 
	 * @param tenantAlias
	 * @return
	 */
	public static boolean getIsNeedFactor(String tenantAlias) {
		// Reads the system property "<alias>.need.new.factor"; for alias "t1" the value " TRUE "
		// counts as true after trimming and lower-casing.
		boolean isNeed = false;
		String isNeedString = System.getProperty(tenantAlias + ".need.new.factor");
		if (StringUtils.isNotEmpty(isNeedString)) {
			if ("true".equals(isNeedString.toLowerCase().trim())) {
				isNeed = true;
			}
		}
		
		return isNeed;
	}
	
	/**
	 * Prefixes the key with the cluster name, so cluster "c1" and key "k" give "c1_k"; a null key
	 * gives null.
	 */
	public static String getExistsCachkey(String keyId) {
		String sessionId = null;
		if (keyId != null) {
			sessionId = Instance.getClusterName() + "_" + keyId;
		}
		
		return sessionId;
	}
	
	/**
	 * 两个密码比较，本地此伪密文加密过的比较，或者密码因子后的比较
	 * @param password
	 * @param oldPassword
	 * @return
	 */
	public static boolean checkPassword(String password, String oldPassword) {
		// password is the plain input and oldPassword the stored value.
		// PasswordEncryptUtil.authenticate is tried first, then equality with
		// EncryptUtils.encryptPSW of the input, so either stored format passes. Either argument
		// null gives false.
		boolean passed = false;
		if ((password != null) && (oldPassword != null)) {
			if (PasswordEncryptUtil.authenticate(oldPassword, password)) {
				passed = true;
			}
			if (!passed) {
				// 原来伪密文加密
				if (oldPassword.equals(EncryptUtils.encryptPSW(password))) {
					passed = true;
				}
			}
		}
		return passed;
	}
	
	/**
	 * Only POST requests whose content type starts with "multipart/", ignoring case, count.
	 */
	public static boolean isMultipart(HttpServletRequest request) {
		if (!"post".equals(request.getMethod().toLowerCase())) {
			return false;
		}
		String contentType = request.getContentType();
		return (contentType != null) && (contentType.toLowerCase().startsWith("multipart/"));
	}
	
	/**
	 * 将命中映射的URL地址转发到对应的服务地址
	 * @param request
	 * @param response
	 * @return
	 * @throws ServletException
	 * @throws IOException
	 */
	public static boolean isHandledUrlMap(HttpServletRequest request ,HttpServletResponse response)
			throws ServletException, IOException {
		// Forwards the first route prefix that matches the path without its context to its service
		// path. After a forward the response is committed, so callers must stop processing when
		// this returns true.
		boolean isHandled = false;
		String path = request.getRequestURI();
		String context = request.getContextPath();
		// 去除后缀字符串。 	 http://localhost:8080/web-MC-editsa/login/api
		String xpath = null;
		if (path != null) {
			xpath = path.replace(context, "");
		}
		for (String url : FORWORD_URL_MAPPING.keySet()) {
			if (isIncludeURl(xpath, url)) {
				RequestDispatcher rd = request.getRequestDispatcher(FORWORD_URL_MAPPING.get(url));
				rd.forward(request, response);
				isHandled = true;
				break;
			}
		}
		return isHandled;
	}

	/**
	 * True only when the isYZJSpecialVersion property, trimmed and lower-cased, equals "true".
	 */
	public static boolean isYZJSpecialVersion() {
		boolean isYZJSpecialVersion = false;
		String isYZJSpecialVersionString = System.getProperty("isYZJSpecialVersion");
		if (isYZJSpecialVersionString != null) {
			if ("true".equals(isYZJSpecialVersionString.trim().toLowerCase())) {
				isYZJSpecialVersion = true;
			}
		}
		return isYZJSpecialVersion;
	}
	
	/**
	 * Looks for the app id under client_id, then appid, then appId, and returns the first
	 * non-empty one or the last value read.
	 */
	public static String getAPPId(HttpServletRequest request) {
		String appId = request.getParameter("client_id");
		if (StringUtils.isEmpty(appId)) {
			appId = request.getParameter("appid");
			if (StringUtils.isEmpty(appId)) {
				appId = request.getParameter("appId");
			}
		}
		return appId;
	}
	
	/**
	 * Adds a trailing slash when missing, so "a/b" becomes "a/b/" and "" becomes "/"; null stays
	 * null.
	 */
	public static String getPathString(String path) {
		String remoteFile = path;
		if ((path != null) && (!path.endsWith("/"))) {
			remoteFile = path + "/";
		}
		return remoteFile;
	}
}
