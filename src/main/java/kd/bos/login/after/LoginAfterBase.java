package kd.bos.login.after;

import javax.servlet.http.HttpServletRequest;

import kd.bos.session.SessionInfo;

/**
 * Work done after a login, listed by class name in login.after.handle.classes.
 */
public abstract class LoginAfterBase {

	public abstract void handling(HttpServletRequest request, SessionInfo sessionInfo);
}
