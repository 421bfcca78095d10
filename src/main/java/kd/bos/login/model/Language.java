/*
 * Bean for one language entry: name, number and a default flag.
 */
package kd.bos.login.model;

public class Language {

	private String name;

	private String number;

	private boolean isDefault;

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

	/**
	 * The accessors are isDefault and setDefault, so bean-style mappers name this property
	 * default.
	 */
	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
}
