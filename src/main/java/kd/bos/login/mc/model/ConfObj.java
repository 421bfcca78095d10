/*
 * Bean for one configuration node: id, number, value and parent strings, plus two flags; accessors
 * only.
 */
package kd.bos.login.mc.model;

public class ConfObj {

	private String id;

	private String number;

	private String value;

	private String parent;

	/**
	 * Both booleans default to false; the getter is isIsleaf, so bean-style mappers name this
	 * property isleaf.
	 */
	private boolean isleaf;

	/**
	 * The field starts with capitals, and its accessors are isMCUsed and setMCUsed.
	 */
	private boolean MCUsed;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public boolean isIsleaf() {
		return isleaf;
	}

	public void setIsleaf(boolean isleaf) {
		this.isleaf = isleaf;
	}

	public boolean isMCUsed() {
		return MCUsed;
	}

	public void setMCUsed(boolean MCUsed) {
		this.MCUsed = MCUsed;
	}
}
