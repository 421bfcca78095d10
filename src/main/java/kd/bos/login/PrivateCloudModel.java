/*
 * Plain holder of five string settings, each with a getter and setter and no checks; every field
 * stays null until set.
 */
package kd.bos.login;

public class PrivateCloudModel {

	private String mid;

	private String appId;

	/**
	 * The accessors keep this spelling, so name-based bean binding sees the property as securet.
	 */
	private String securet;

	private String xtHost;

	private String wbHost;

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getSecuret() {
		return securet;
	}

	public void setSecuret(String securet) {
		this.securet = securet;
	}

	public String getXtHost() {
		return xtHost;
	}

	public void setXtHost(String xtHost) {
		this.xtHost = xtHost;
	}

	public String getWbHost() {
		return wbHost;
	}

	public void setWbHost(String wbHost) {
		this.wbHost = wbHost;
	}
}
