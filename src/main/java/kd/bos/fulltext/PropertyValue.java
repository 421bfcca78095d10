/*
 * One field of a document: ESStorage stores value under the name, or under name, "_" and the
 * language's string form when lang is set, all lower-cased.
 */
package kd.bos.fulltext;

import kd.bos.lang.Lang;

/**
 * 全文索引中一个字段的值。
 */
public class PropertyValue {
	private String name;
	private Lang lang;
	private String value;
	private boolean defaultLang;

	public PropertyValue(String name, Lang lang, String value, boolean defaultLang) {
		this.name = name;
		this.lang = lang;
		this.value = value;
		this.defaultLang = defaultLang;
	}

	public String getName() {
		return name;
	}

	public Lang getLang() {
		return lang;
	}

	public String getValue() {
		return value;
	}

	public boolean isDefaultLang() {
		return defaultLang;
	}
}
