/*
 * Builds redirect targets from request URLs. The servlet overload keeps the path after the context
 * path, puts it behind the proxy-aware base from RevProxyUtil, switches to https when the "https"
 * header is "1", sends mobile.html subpaths to index.html unless the User-Agent starts with
 * "Qing", and turns an ierpanchor query into a "#/" fragment. The string overload does only that
 * anchor rewrite on a whole URL.
 */
package kd.bos.login.utils;

import kd.bos.util.StringUtils;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.RevProxyUtil;

public class URLUtils {
	private static Log logger = LogFactory.getLog(URLUtils.class);

	public static String buildRedirectUrl(ServletRequest servletRequest) {
		logger.info("@...开始构造重定向的URL，方法：buildRedirectUrl。");
		HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
		String requestUrl = httpRequest.getRequestURL().toString();
		String contextPath = httpRequest.getContextPath() + "/";
		String pageUrl = requestUrl.substring(requestUrl.indexOf(contextPath, requestUrl.indexOf("//") + 2) + contextPath.length(),
				requestUrl.length());
		requestUrl = RevProxyUtil.getURLContextPath(httpRequest) + pageUrl;

		// 请求头https为1时改用https
		if (!StringUtils.isEmpty(requestUrl) && "1".equalsIgnoreCase(httpRequest.getHeader("https")) && requestUrl.startsWith("http://")) {
			requestUrl = requestUrl.replaceFirst("http:", "https:");
		}
		

		StringBuilder redirectUri = new StringBuilder();
		String userAgent = httpRequest.getHeader("User-Agent");
		// A missing User-Agent header counts as not Qing, so the mobile.html rewrite still
		// applies.
		if (userAgent == null || !userAgent.startsWith("Qing")) {// 如不是轻分析平台
			// moble.html 往index.html转
			if (StringUtils.isNotEmpty(requestUrl)) {
				int segFrom = requestUrl.indexOf("/mobile.html");
				boolean bMobileTest = requestUrl.endsWith("mobile.html");// mobile
				// "/x/mobile.html/abc" becomes "/x/index.html?". A URL ending in mobile.html is
				// kept.
				if (segFrom > 0 && !bMobileTest) {// 去掉mobile,clshlp这样的路径，防止会进入移动界面。
					String dform = requestUrl.substring(0, segFrom);
					requestUrl = dform + "/index.html?";
				}
			}
		}
		redirectUri.append(requestUrl);
		// A request with no query string adds nothing after the URL, and neither does an empty
		// one.
		String query = httpRequest.getQueryString();
		if(StringUtils.isNotEmpty(query)){//去掉双参数
			
			boolean transed =false;
			// "ierpanchor=home&a=1" becomes "#/home&a=1", and anything from "&kdMessageLogin" on
			// is cut. With no '&', only the parameter value is kept, as "#/value".
			if (query.startsWith("ierpanchor=")) {
				int segFrom = query.indexOf('&');
				if (segFrom > 0) {
					String dform = query.substring("ierpanchor=".length(), segFrom);
					query = "#/" + dform + "&" + query.substring(segFrom + 1);
					if (query.contains("kdMessageLogin"))
						query = query.substring(0, query.indexOf("&kdMessageLogin"));// 去掉多余登录参数
					transed = true;
				}else {
					String dform = httpRequest.getParameter("ierpanchor");
					if(StringUtils.isNotEmpty(dform)) {
						query = "#/" + dform ;
						transed = true;
					}
				}
			}
			// A converted query starts with "#", so no "?" is added.
			if(!transed)
				redirectUri.append("?");
			redirectUri.append(query);
		}
		
		logger.info("@...构造重定向的URL完成，方法：buildRedirectUrl。重定向到：" + redirectUri.toString());
		return redirectUri.toString();
	}

	public static String buildRedirectUrl(String requestUrl) {
		String url = null;
		// requestUrl must not be null, since contains is called on it directly.
		if (!requestUrl.contains("ierpanchor="))
			url = requestUrl;
		else {
			// "?ierpanchor=" is replaced first, then any remaining bare "ierpanchor=" also becomes
			// "#/".
			url = requestUrl.replaceAll("[?]ierpanchor=", "#/");
			if (url.contains("ierpanchor="))
				url = url.replaceAll("ierpanchor=", "#/");
			logger.info(String.format("@...构造重定向的URL,原始：%s ,处理后:%s .", requestUrl, url));
		}
		return url;
	}
}
