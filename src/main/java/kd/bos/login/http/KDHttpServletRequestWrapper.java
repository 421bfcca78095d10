/*
 * Adds nothing to the wrapped request, so every call goes to it through
 * HttpServletRequestWrapper's delegation.
 */
package kd.bos.login.http;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class KDHttpServletRequestWrapper extends HttpServletRequestWrapper {

	public KDHttpServletRequestWrapper(HttpServletRequest request) {
		super(request);
	}
}
