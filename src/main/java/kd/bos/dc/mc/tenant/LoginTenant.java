/*
 * Mutable holder for the login data of one tenant: its ID, user authentication plugin, account
 * type and production flag, each set through a constructor or setter and read back as stored.
 */
package kd.bos.dc.mc.tenant;

/** 
 * 用于登陆的租户信息。
 */
public final class LoginTenant {

	// 租户ID
	private String tenantId;
	// 用户验证方式
	private String userAuthPlugin;
	// 帐套类型：云之家公有云/云之家私有云/自建/第三方
	private AccountType accountType;
	
	/**
	 * Package-visible and false unless setProd is called; the two-argument constructor leaves it
	 * and userAuthPlugin unset.
	 */
	boolean isProd;
	
	public AccountType getAccountType() {
		return accountType;
	}

	public void setAccountType(AccountType accountType) {
		this.accountType = accountType;
	}

	public LoginTenant() {
	}

	public LoginTenant(String tenantId, AccountType accountType) {
		this.tenantId = tenantId;
		this.accountType = accountType;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getUserAuthPlugin() {
		return userAuthPlugin;
	}

	public void setUserAuthPlugin(String userAuthPlugin) {
		this.userAuthPlugin = userAuthPlugin;
	}

	public boolean isProd() {
		return isProd;
	}

	public void setProd(boolean isProd) {
		this.isProd = isProd;
	}

}
