/*
 * Tracks consecutive password failures per login name and account in CacheLoginData and decides
 * when a verification code is required. Each count is stored as decimal text under the errorPass
 * type, keyed by the name joined directly to the account id. The request-based overloads first
 * resolve the account from the tenant code and the accountId parameter, then delegate to the
 * account-id versions. getUserId resolves a login name to a user id by trying phone, email and
 * user-name lookups in turn.
 */
package kd.bos.login.utils;

import kd.bos.util.StringUtils;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.actions.LoginAction;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.thirdauth.impl.SelfCreateAuth;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.user.PswStrategyService;
import kd.bos.util.RevProxyUtil;

/**
 * 
 * 登录策略工具
 *
 */
public class StrategeUtils {

	private static int MAX_ERROR_TIMES = 3;

	private static Log logger = LogFactory.getLog(StrategeUtils.class);

	/**
	 * Returns true once the failure count reaches the threshold from
	 * PswStrategyService.getVercodectrl, and a threshold of 0 turns the check off. mobile must
	 * parse as a long, or Long.parseLong throws NumberFormatException.
	 */
	public static boolean isReachMaxTimes(String mobile, Account currentCenter) {
		// 连续登陆错误次数达到验证码控制次数之后，需要输入验证码
		boolean returnValue = false;
		int vercodectrl = PswStrategyService.getVercodectrl(currentCenter, Long.parseLong(mobile));
		int times = getPasswordErrorTimes(mobile, currentCenter.getAccountId());
		if (vercodectrl != 0 && times >= vercodectrl) {
			returnValue = true;
		}
		return returnValue;
	}

	/*
	 * 获取当前登录失败次数
	 * 
	 * @param mobile
	 * 
	 * @param request
	 * 
	 * @return
	 */
	public static int getPasswordErrorTimes(String mobile, HttpServletRequest request) {
		int times = 0;

		// Resolves the account the same way setPasswordErrorTimes does; if no account is found the
		// result is 0.
		String tenantId = RevProxyUtil.getTenantCode(request);
		tenantId = LoginAction.getDefaultTenant(tenantId);
		String accountIdParameter = request.getParameter("accountId");
		Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);
		if (currentCenter != null) {
			times = getPasswordErrorTimes(mobile, currentCenter.getAccountId());
		}

		return times;
	}

	/*
	 * 获取密码错误次数
	 * 
	 * @param mobile
	 * 
	 * @param accountId
	 * 
	 * @return
	 */
	public static int getPasswordErrorTimes(final String mobile, String accountId) {
		int times = 0;
		// A missing name or account, a missing entry, or non-numeric cached text all give 0; name
		// 555 with account 100 reads key 555100.
		if (StringUtils.isNotEmpty(mobile) && StringUtils.isNotEmpty(accountId)) {
			String timeString = CacheLoginData.getAttribute(getType4PasswordErr(), mobile + accountId);
			if (StringUtils.isNotEmpty(timeString) && kd.bos.util.StringUtils.isNumeric(timeString)) {
				times = Integer.parseInt(timeString);
			}
		}

		return times;
	}

	private static String getType4PasswordErr() {
		return "errorPass";
	}

	/*
	 * 设置密码错误次数
	 * 
	 * @param mobile
	 * 
	 * @param request
	 * 
	 * @param times
	 */
	public static void setPasswordErrorTimes(String mobile, HttpServletRequest request, int times) {
		String tenantId = RevProxyUtil.getTenantCode(request);
		tenantId = LoginAction.getDefaultTenant(tenantId);
		String accountIdParameter = request.getParameter("accountId");
		Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);
		if (currentCenter != null) {
			setPasswordErrorTimes(mobile, currentCenter.getAccountId(), times);
		}
	}

	/*
	 * 设置密码错误次数
	 * 
	 * @param mobile
	 * 
	 * @param accountId
	 * 
	 * @param times
	 */

	public static void setPasswordErrorTimes(String mobile, String accountId, int times) {
		if (StringUtils.isNotEmpty(mobile) && StringUtils.isNotEmpty(accountId)) {
			// An empty name or account writes nothing; otherwise the count is stored with the
			// timeout from LoginUtils.getSecondsNextDay.
			CacheLoginData.setAttribute(getType4PasswordErr(), mobile + accountId, String.valueOf(times),
					LoginUtils.getSecondsNextDay());
		}
	}

	/**
	 * 清理密码错误次数
	 * 
	 * @param mobile
	 * @param accountId
	 */
	public static void clearPasswordErrorTimes(final String mobile, String accountId) {
		if (StringUtils.isNotEmpty(mobile) && StringUtils.isNotEmpty(accountId)) {
			// Stores 0 with a timeout argument of 0; getPasswordErrorTimes reads both that 0 and
			// an absent entry as no failures.
			CacheLoginData.setAttribute(getType4PasswordErr(), mobile + accountId, String.valueOf(0),
					0);
		}
	}

	/**
	 * The class lock runs the read, increment and write as one step, so concurrent calls in this
	 * JVM do not write the same count; the first failure stores 1.
	 */
	public static synchronized void addOne4PasswordErrorTimes(String userName, Account currentCenter) {
		int times = getPasswordErrorTimes(userName, currentCenter.getAccountId());
		times++;
		setPasswordErrorTimes(userName, currentCenter.getAccountId(), times);
	}

	/**
	 * Only a Boolean under isLocked counts; any other value fails the cast, is caught and leaves
	 * false.
	 */
	public static boolean isLocked(Map<String, Object> map) {
		boolean isLocked = false;
		if (map != null && map.get("isLocked") != null) {
			try {
				isLocked = (Boolean) map.get("isLocked");
			} catch (Exception e) {
			}
		}
		return isLocked;
	}

	/**
	 * 
	 * 判断是否需要输入验证码
	 * 
	 * @param userName
	 * @param currentCenter
	 * @return
	 */
	public static boolean isNeedDisplayVerifyCode(String userName, Account currentCenter) {
		boolean isNeed = false;
		int vercodectrl = 0;
		int times = getPasswordErrorTimes(userName, currentCenter.getAccountId());
		vercodectrl = PswStrategyService.getVercodectrl(currentCenter, Long.parseLong(userName));
		// Uses the isReachMaxTimes rule plus times != 0, so a threshold of 3 needs a code at 3
		// failures but not at 2.
		if (vercodectrl != 0 && times != 0 && times >= vercodectrl) {
			isNeed = true;
		}
		return isNeed;
	}

	/**
	 * 清理密码错误次数
	 * 
	 * @param mobile
	 * @param currentCenter
	 */
	public static void clearPasswordErrorTimes(String mobile, Account currentCenter) {
		// Unlike the overload that takes an account id, this one passes no timeout to
		// setAttribute.
		if (StringUtils.isNotEmpty(mobile) && StringUtils.isNotEmpty(currentCenter.getAccountId())) {
			CacheLoginData.setAttribute(getType4PasswordErr(), mobile + currentCenter.getAccountId(),
					String.valueOf(0));
		}
	}

	/**
	 * 获取用户主键id
	 * 
	 * @param servletRequest
	 * @param mobile
	 * @return
	 */
	public static Map<String, Object> getUserId(HttpServletRequest servletRequest, String mobile) {
		// The result holds userId, which is null when no lookup finds one, and the resolved
		// Account under currentCenter so callers need not query it again; currentCenter stays null
		// when the tenant code is empty.
		Map<String, Object> map = new HashMap<String, Object>();
		String userId = null;
		Account currentCenter = null;
		String tenantId = RevProxyUtil.getTenantCode(servletRequest);
		tenantId = getDefaultTenant(tenantId);
		String accountIdParameter = servletRequest.getParameter("accountId");
		Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);

		if (!StringUtils.isEmpty(tenantId)) {
			currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);
		}
		// 判断是否为电话号码
		if (ValidationUtils.isPhone(mobile) || SelfCreateAuth.getSpecialUser().equalsIgnoreCase(mobile)) {
			Map<String, String> erpUserInfo = LoginUserService.getErpUserInfoByPhone(currentCenter, mobile,
					lang.name());
			userId = erpUserInfo.get("fid");
			logger.info("根据手机号获取用户的userId为:" + userId);
		}
		// 判断是否为邮箱
		if (userId == null && ValidationUtils.isEmail(mobile)) {
			Map<String, String> erpUserInfo = LoginUserService.getErpUserInfoByEmail(currentCenter, mobile,
					lang.name());
			userId = erpUserInfo.get("fid");
			logger.info("根据邮箱获取用户的userId为:" + userId);
		}
		// 判断是否为用户名
		if (userId == null && StringUtils.isNotEmpty(mobile)) {
			Map<String, String> erpUserInfo = LoginUserService.getErpUserInfoByUserName(currentCenter, mobile,
					lang.name());
			userId = erpUserInfo.get("fid");
			logger.info("根据用户名获取用户的userId为:" + userId);
		}
		map.put("userId", userId);
		map.put("currentCenter", currentCenter);// 将currentCenter一块返回，避免多次查询
		return map;
	}

	/**
	 * 获取默认租户
	 * 
	 * @param headerTenantId
	 * @return
	 */
	private static String getDefaultTenant(String headerTenantId) {
		// Returns the tenant code as given, including when it is empty.
		if (StringUtils.isEmpty(headerTenantId)) {
		}
		return headerTenantId;
	}
}
