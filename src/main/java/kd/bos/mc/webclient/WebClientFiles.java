package kd.bos.mc.webclient;

import java.util.List;

/**
 * The web client files the management centre keeps for a tenant's data centre.
 */
public class WebClientFiles {

	private String tenantId;
	private String accountId;
	private String dcid;
	private String isv;
	private String keys;
	private List<File> files;

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getDcid() {
		return dcid;
	}

	public void setDcid(String dcid) {
		this.dcid = dcid;
	}

	public String getIsv() {
		return isv;
	}

	public void setIsv(String isv) {
		this.isv = isv;
	}

	public String getKeys() {
		return keys;
	}

	public void setKeys(String keys) {
		this.keys = keys;
	}

	public List<File> getFiles() {
		return files;
	}

	public void setFiles(List<File> files) {
		this.files = files;
	}
}
