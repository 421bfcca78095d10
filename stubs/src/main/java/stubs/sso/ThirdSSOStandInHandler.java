package stubs.sso;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.login.thirdauth.ThirdSSOAuthHandler;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.util.HttpClientUtils;

/**
 * Stand-in for a tenant's SSO plugin (the per-tenant class a data centre names in {@code ssoplugin}; the platform
 * ships none): sends the browser to the sign-in service at the setting {@code sso.host} (here
 * {@link ThirdSSOStandIn}) with the ERP callback as {@code service}, and on return turns its {@code ticket} into
 * the user name the service validates.
 */
public class ThirdSSOStandInHandler implements ThirdSSOAuthHandler {

	@Override
	public void callTrdSSOLogin(HttpServletRequest httpRequest, HttpServletResponse response, String sopSiteCode) {
		try {
			response.sendRedirect(System.getProperty("sso.host") + "/login?service=" + URLEncoder.encode(sopSiteCode, "UTF-8"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public UserAuthResult getTrdSSOAuth(HttpServletRequest httpRequest, HttpServletResponse response) {
		String ticket = httpRequest.getParameter("ticket");
		if (ticket == null) {
			return null;
		}
		UserAuthResult result = new UserAuthResult();
		try {
			JSONObject answer = JSON.parseObject(HttpClientUtils.get(System.getProperty("sso.host") + "/validate?ticket="
					+ URLEncoder.encode(ticket, "UTF-8")));
			if (answer.getString("user") != null) {
				result.setUserType(UserProperType.UserName);
				result.setUser(answer.getString("user"));
				result.setSucess(true);
			} else {
				result.setErrDesc(answer.getString("error"));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return result;
	}
}
