/*
 * Holds the sixteen string attributes of a logged-in session and turns them into a map keyed by
 * field name. The setters fill fields one at a time; toMap then copies only the non-null ones
 * through put, so the map holds between zero and sixteen entries.
 */
package kd.bos.session;

import java.util.HashMap;
import java.util.Map;

/**
 * The attributes a login writes into a session; toMap() gives them under their field names, the
 * names the session is read by (LoginFilter, SessionQuery).
 */
public class SessionInfo {

	private String tenantId;
	private String accountId;
	private String sandboxId;
	private String orgId;
	private String userId;
	private String userName;
	private String userOpenId;
	private String userType;
	/**
	 * Kept as plain text; no time format is checked or enforced here.
	 */
	private String loginTime;
	private String loginIP;
	private String uid;
	private String client;
	private String language;
	private String loginOrg;
	private String yzjAppId;
	private String yzjAppTicket;

	/**
	 * The accessors below do no checks; any value, null included, is accepted and returned as
	 * stored.
	 */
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

	public String getSandboxId() {
		return sandboxId;
	}

	public void setSandboxId(String sandboxId) {
		this.sandboxId = sandboxId;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserOpenId() {
		return userOpenId;
	}

	public void setUserOpenId(String userOpenId) {
		this.userOpenId = userOpenId;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(String loginTime) {
		this.loginTime = loginTime;
	}

	public String getLoginIP() {
		return loginIP;
	}

	public void setLoginIP(String loginIP) {
		this.loginIP = loginIP;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getLoginOrg() {
		return loginOrg;
	}

	public void setLoginOrg(String loginOrg) {
		this.loginOrg = loginOrg;
	}

	public String getYzjAppId() {
		return yzjAppId;
	}

	public void setYzjAppId(String yzjAppId) {
		this.yzjAppId = yzjAppId;
	}

	public String getYzjAppTicket() {
		return yzjAppTicket;
	}

	public void setYzjAppTicket(String yzjAppTicket) {
		this.yzjAppTicket = yzjAppTicket;
	}

	/**
	 * The attributes that are set; a null one is left out, as a session cannot hold it.
	 */
	public Map<String, String> toMap() {
		// A fresh HashMap on each call, so editing the result leaves this object unchanged; its
		// iteration order is not the order of the puts.
		Map<String, String> map = new HashMap<>();
		// Each key is a literal kept equal to its field name. If a field is renamed, its key here
		// must change too, or code reading the session by the old name stops finding the value.
		put(map, "tenantId", tenantId);
		put(map, "accountId", accountId);
		put(map, "sandboxId", sandboxId);
		put(map, "orgId", orgId);
		put(map, "userId", userId);
		put(map, "userName", userName);
		put(map, "userOpenId", userOpenId);
		put(map, "userType", userType);
		put(map, "loginTime", loginTime);
		put(map, "loginIP", loginIP);
		put(map, "uid", uid);
		put(map, "client", client);
		put(map, "language", language);
		put(map, "loginOrg", loginOrg);
		put(map, "yzjAppId", yzjAppId);
		put(map, "yzjAppTicket", yzjAppTicket);
		return map;
	}

	/**
	 * Only null is filtered out; any other value, however blank, is stored under its key.
	 */
	private static void put(Map<String, String> map, String key, String value) {
		if (value != null) {
			map.put(key, value);
		}
	}
}
