package kd.bos.login.thirdauth.app;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;

/**
 * A third-party app's sign-in, listed by class name in authtication.apps.
 */
public abstract class ThirdAppAuthtication {

	public abstract boolean isNeedHandle(HttpServletRequest request, Account account);

	public abstract AppAuthResult appAuthtication(HttpServletRequest request, Account account);
}
