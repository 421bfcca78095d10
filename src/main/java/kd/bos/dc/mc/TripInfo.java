package kd.bos.dc.mc;

/**
 * An account/tenant/user mapping of an outside system, from the management centre.
 */
public class TripInfo {

	private String accountId;
	private String tenantId;
	private String user;

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}
}
