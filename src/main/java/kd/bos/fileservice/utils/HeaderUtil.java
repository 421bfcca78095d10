package kd.bos.fileservice.utils;

import org.apache.http.client.methods.HttpGet;

public class HeaderUtil {

	/**
	 * Passes the browser's user agent on to the preview service.
	 */
	public static HttpGet setHttpGet(HttpGet get, String userAgent) {
		if (userAgent != null) {
			get.setHeader("USER-AGENT", userAgent);
		}
		return get;
	}
}
