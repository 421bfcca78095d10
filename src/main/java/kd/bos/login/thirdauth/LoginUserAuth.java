/*
 * Contract for checking a user account against an account center and reporting the outcome as a
 * UserAuthResult.
 */
package kd.bos.login.thirdauth;

import kd.bos.dc.api.model.Account;

public abstract interface LoginUserAuth {

	UserAuthResult userAuthrize(UserAccount userAccount, Account currentCenter)
			throws Exception;

}
