/*
 * Handles a single-login request. It rejects the request when the redirect parameter is missing or
 * not accepted by LoginUtils.isSelfEnvironment. Otherwise it optionally stores the login
 * organization in the session, then sends the browser to redirect with the remaining parameters
 * appended as URL-encoded query pairs.
 */
package kd.bos.login.actions;

import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.login.utils.LoginUtils;
import kd.bos.session.SessionManager;
import kd.bos.util.StringUtils;

public class SingleLoginAction {

	public void accessTokenLogin(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String redirectP = "redirect";
		String loginOrg = "loginOrg";
		request.getParameter("ACCESS_TOKEN".toLowerCase());
		String redirect = request.getParameter(redirectP);
		// Each rejection writes a plain text message and returns, so no redirect is sent.
		if (StringUtils.isEmpty(redirect)) {
			ActionUtil.writeResponseResult(response, "缺少redirect参数");
			return;
		}
		if (!LoginUtils.isSelfEnvironment(redirect, request)) {
			// 安全问题：redirect参数如果从其他浏览器端传过来，会被注入恶意攻击代码
			ActionUtil.writeResponseResult(response, "redirect 参数不符合安全要求！");
			return;
		}
		// 将其余参数附加到跳转地址上
		Enumeration<String> enums = request.getParameterNames();
		StringBuilder sbBuilder = new StringBuilder("");
		while (enums.hasMoreElements()) {
			String name = enums.nextElement();
			// Only parameters other than redirect, access_token and loginOrg are passed on, each
			// as "&name=value"; for example a=1 and b="x y" give "&a=1&b=x+y".
			if (!name.equals(redirectP) && !name.equals("ACCESS_TOKEN".toLowerCase())
					&& !name.equals(loginOrg)) {
		        sbBuilder.append("&").append(name).append("=");
				sbBuilder.append(URLEncoder.encode(request.getParameter(name), "UTF-8"));
		    }
		}
		if (request.getParameter(loginOrg) != null) {
			SessionManager.editLoginOrgSession(request.getParameter(loginOrg));
		}
		// The suffix is added verbatim after redirect and begins with "&", so it extends whatever
		// query string redirect already carries.
		response.sendRedirect(redirect + sbBuilder. toString());
	}

}
