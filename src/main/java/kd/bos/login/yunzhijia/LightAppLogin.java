package kd.bos.login.yunzhijia;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sign-in of a light app opened with a ticket.
 */
public interface LightAppLogin {

	void lightAppLogin(HttpServletRequest request, HttpServletResponse response, String tenantNo, String appId, String ticket);
}
