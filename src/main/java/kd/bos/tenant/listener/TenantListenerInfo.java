/*
 * A mutable holder with no checks: setters store values as given, and getAccountList returns the
 * stored list itself, so changes through it are seen by every holder.
 */
package kd.bos.tenant.listener;

import java.util.List;
import kd.bos.dc.api.model.Account;

/**
 * The accounts a tenant gained or lost, as told to TenantListeners.
 */
public class TenantListenerInfo {

	private String tenantnumber;
	private String tenantData;
	/**
	 * Null until set.
	 */
	private List<Account> accountList;

	public String getTenantnumber() {
		return tenantnumber;
	}

	public void setTenantnumber(String tenantnumber) {
		this.tenantnumber = tenantnumber;
	}

	public String getTenantData() {
		return tenantData;
	}

	public void setTenantData(String tenantData) {
		this.tenantData = tenantData;
	}

	public List<Account> getAccountList() {
		return accountList;
	}

	public void setAccountList(List<Account> accountList) {
		this.accountList = accountList;
	}
}
