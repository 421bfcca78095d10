/*
 * Bean for one third-party app setting: an enable flag, name, number, a system password text and a
 * whitelist text; accessors only, and enable defaults to false.
 */
package kd.bos.login.thirdapps;

public class Open3rdapps {

	private boolean enable;

	private String name;

	private String number;

	private String syspwd;

	/**
	 * The whitelist is kept as one string; nothing here splits or checks it.
	 */
	private String whiteList;

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getSyspwd() {
		return syspwd;
	}

	public void setSyspwd(String syspwd) {
		this.syspwd = syspwd;
	}

	public String getWhiteList() {
		return whiteList;
	}

	public void setWhiteList(String whiteList) {
		this.whiteList = whiteList;
	}
}
