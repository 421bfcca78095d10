package kd.bos.login.utils;

import javax.servlet.http.HttpServletRequest;

import kd.bos.login.LoginClientEnum;

/**
 * What kind of client a request comes from, by its User-Agent header and parameters.
 */
public class AgentUtil {

	/**
	 * Matched as substrings of the lowercased User-Agent, so any agent that contains "mobile" or
	 * "ipad" counts as mobile.
	 */
	private static final String[] MOBILE_AGENTS = { "android", "iphone", "ipad", "ipod", "mobile", "windows phone" };

	public static String getClienyId(HttpServletRequest request) {
		return request.getHeader("User-Agent");
	}

	public static boolean isMobile(HttpServletRequest request) {
		String agent = request.getHeader("User-Agent");
		if (agent == null) {
			return false;
		}
		agent = agent.toLowerCase();
		for (String mobile : MOBILE_AGENTS) {
			if (agent.contains(mobile)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the source parameter is exactly phone, or else when the agent looks mobile.
	 */
	public static boolean getLoginIsByPhone(HttpServletRequest request) {
		return "phone".equals(request.getParameter("source")) || isMobile(request);
	}

	/**
	 * API is checked first: an api header that parses to true, ignoring case, or a servlet path
	 * containing /api/. Otherwise the agent decides between MOBILE and WEB.
	 */
	public static LoginClientEnum getLoginClientEnumType(HttpServletRequest request) {
		if (Boolean.parseBoolean(request.getHeader("api")) || request.getServletPath().contains("/api/")) {
			return LoginClientEnum.API;
		}
		return isMobile(request) ? LoginClientEnum.MOBILE : LoginClientEnum.WEB;
	}
}
