/*
 * Immutable pair of an account and a password, both fixed at construction and possibly null;
 * nothing checks them.
 */
package kd.bos.login.thirdauth;

public class UserAccount {

	private final String account;

	private final String password;

	public UserAccount(String account, String password) {
		this.account = account;
		this.password = password;
	}

	public String getAccount() {
		return account;
	}

	public String getPassword() {
		return password;
	}
}
