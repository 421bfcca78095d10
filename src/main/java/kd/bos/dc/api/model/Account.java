/*
 * Serializable model of an account: descriptive strings, a default flag, a source-type string, and
 * a list of DBInstance. Lookups scan that list in order and return the first match, or null.
 * Equality and hashing use accountNumber alone.
 */
package kd.bos.dc.api.model;

import java.io.Serializable;
import java.util.List;

public class Account  implements  Serializable{
	String accountId;
	String accountName;
	String accountNumber;
	boolean isDefault;
	String version;
	String eid;
	String yzjUrl;
	String ssoPlugin;
	String yzjWeb;
	String yzjOrgNo;
	String userSourceType;
	String keyFile;
	String tenantId;
	/**
	 * Starts as "" rather than null.
	 */
	String productVersion = "";

	/**
	 * Stays null until set; both lookups then return null.
	 */
	List<DBInstance> DBInstanceList = null;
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
	public boolean isDefault() {
		return isDefault;
	}
	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
	/**
	 * Only a case-insensitive "true" sets the flag; null or any other text clears it.
	 */
	public void setDefault(String isD) {
		this.isDefault = false;
		if(isD!=null && "true".equalsIgnoreCase(isD)) {
			this.isDefault = true;
		}
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getEid() {
		return eid;
	}
	public void setEid(String eid) {
		this.eid = eid;
	}
	public String getYzjUrl() {
		return yzjUrl;
	}
	public void setYzjUrl(String yzjUrl) {
		this.yzjUrl = yzjUrl;
	}
	public String getSsoPlugin() {
		return ssoPlugin;
	}
	public void setSsoPlugin(String ssoPlugin) {
		this.ssoPlugin = ssoPlugin;
	}
	public String getYzjWeb() {
		return yzjWeb;
	}
	public void setYzjWeb(String yzjWeb) {
		this.yzjWeb = yzjWeb;
	}
	public String getYzjOrgNo() {
		return yzjOrgNo;
	}
	public void setYzjOrgNo(String yzjOrgNo) {
		this.yzjOrgNo = yzjOrgNo;
	}

	public String getUserSourceTypeOutput() {
		return this.userSourceType;
	}

	/**
	 * Strips brackets and spaces, then splits on commas: "[1, 3]" gives {"1","3"}. A null or blank
	 * value keeps the one-element default, while "[]" gives a single empty string.
	 */
	public String[] getAllSourceTypes() {
		String[] args = {"2"};
		if (null != this.userSourceType) {
			String tempString = this.userSourceType;
			if(tempString !=null && tempString.trim().length()>0) {
				tempString = tempString.replace("[", "");
				tempString = tempString.replace("]", "");
				tempString = tempString.replace(" ", "");
				args = tempString.split(",");
			}
		}
		return args;
	}
	public void setUserSourceType(String userSourceType) {
		this.userSourceType = userSourceType;
	}
	public String getKeyFile() {
		return keyFile;
	}
	public void setKeyFile(String keyFile) {
		this.keyFile = keyFile;
	}
	public String getAccountNumber() {
		return accountNumber;
	}
	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}
	public String getTenantId() {
		return tenantId;
	}
	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}
	public List<DBInstance> getDBInstanceList() {
		return DBInstanceList;
	}
	public void setDBInstanceList(List<DBInstance> dBInstanceList) {
		DBInstanceList = dBInstanceList;
	}
	public String getProductVersion() {
		return productVersion;
	}
	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}
	public DBInstance getDefaultDBInstance () {
		DBInstance returnInstance = null;
		if(this.DBInstanceList !=null) {
			for(DBInstance instance:this.DBInstanceList) {
				
				// Matches the first instance whose readOnly is "0" and whose route key is "" or,
				// ignoring case, "basedata"; a null route key never matches.
				if("0".equals(instance.getReadOnly()) && ("".equals(instance.getRouteKey())||"basedata".equalsIgnoreCase(instance.getRouteKey()) )) {
					returnInstance = instance;
					break;
				}
			}
		}
		return returnInstance;
	}

	public DBInstance getDBInstanceByRouteKey (String routeKey) {
		DBInstance returnInstance = null;
		if(routeKey!= null && this.DBInstanceList !=null) {
			for(DBInstance instance:this.DBInstanceList) {
				
				// Case-insensitive and first match wins; a null routeKey returns null without
				// scanning.
				if(routeKey.equalsIgnoreCase(instance.getRouteKey()) ) {
					returnInstance = instance;
					break;
				}
			}
		}
		return returnInstance;
	}
	@Override
	public boolean equals(Object temp) {
		boolean isEquals = false;
		// A null accountNumber makes the object unequal to everything, itself included.
		if (this.accountNumber != null && temp instanceof Account && temp != null
				&& this.accountNumber.equals(((Account)temp).accountNumber)) {
			isEquals = true;
		}
		return isEquals;
	}
	@Override
	public int hashCode() {
		// Agrees with equals; a null number hashes to 17 * 31 = 527.
		int hash = 17;
		hash = hash * 31 + (this.accountNumber != null ? this.accountNumber.hashCode() : 0);
		return hash;
	}
	@Override
	public String toString() {
		// Labels the output DataCenter and leaves productVersion out.
		return "DataCenter [accountId=" + accountId + ", accountName=" + accountName + ", accountNumber="
				+ accountNumber + ", isDefault=" + isDefault + ", version=" + version + ", eid=" + eid + ", yzjUrl="
				+ yzjUrl + ", ssoPlugin=" + ssoPlugin + ", yzjWeb=" + yzjWeb + ", yzjOrgNo=" + yzjOrgNo
				+ ", userSourceType=" + userSourceType + ", keyFile=" + keyFile + ", tenantId=" + tenantId
				+ ", DBInstanceList=" + DBInstanceList + "]";
	}

}
