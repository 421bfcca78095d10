/*
 * Holds one data-center account as five settable fields and renders them as JSON in toString.
 */
package kd.bos.dc.api.model;

import com.alibaba.fastjson.JSON;

/**
 * The fields of a data-center account shown to the login page; its text is its JSON.
 */
public class AccountVO {

	private String accountId;

	private String accountName;

	private String accountNumber;

	/**
	 * The getter is isDefault(), so bean-based tools see this flag under the getter's name rather
	 * than the field's.
	 */
	private boolean isDefault;

	private String userSourceType;

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public String getUserSourceType() {
		return userSourceType;
	}

	public void setUserSourceType(String userSourceType) {
		this.userSourceType = userSourceType;
	}

	@Override
	public String toString() {
		// fastjson serializes through the public getters, so a field needs one to appear in this
		// text.
		return JSON.toJSONString(this);
	}
}
