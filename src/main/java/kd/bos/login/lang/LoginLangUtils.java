/*
 * Turns the "language" value of a login request into a Lang, whether the value comes from servlet
 * parameters or from a map; both entry points pass it to getLang.
 */
package kd.bos.login.lang;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.lang.Lang;

/**
 * 登录上下文过程中处理国际化多语问题的工具类
 */
public final class LoginLangUtils {

	/**
	 * 从登录请求中获取语言编码的关键字
	 */
	private static final String KEY_REQUEST_LANGUAGE = "language";

	/**
	 * 从登录Http请求中获取语言编码参数后的大语言对象
	 * 
	 * @param servletRequest
	 */
	public static Lang getLoginLanguage(HttpServletRequest servletRequest) {
		String lang = servletRequest.getParameter(KEY_REQUEST_LANGUAGE);
		return getLang(lang);
	}

	/**
	 * 从登录MAP中获取语言编码参数后的大语言对象
	 * 
	 * @param req
	 *            req
	 */
	public static Lang getLoginLanguage(Map<String, String> req) {
		String lang = req.get(KEY_REQUEST_LANGUAGE);
		return getLang(lang);
	}

	/**
	 * 简单处理，输出大语言对象
	 */
	public static Lang getLang(String lang) {
		// Matching ignores case, so "EN", "en" and "en_us" all give en_US; a null, empty or
		// unrecognised value such as "fr" falls through to Lang.defaultLang().
		if ("zh_TW".equalsIgnoreCase(lang)) {
			return Lang.zh_TW;
		}
		if ("en".equalsIgnoreCase(lang) || "en_US".equalsIgnoreCase(lang)) {
			return Lang.en_US;
		}
		return Lang.defaultLang();
	}

	private LoginLangUtils() {
	}

}
