/*
 * A field to index; ESStorage maps it as a keyword under the lower-cased name, with "_" and the
 * language added when a language is set.
 */
package kd.bos.fulltext;

import kd.bos.lang.Lang;

/**
 * 全文索引的匹配字段：字段名、语言（多语言字段）及是否为默认语言。
 */
public class MatchProperty {
	private String name;
	private Lang lang;
	private boolean defaultLang;

	public MatchProperty(String name, Lang lang, boolean defaultLang) {
		this.name = name;
		this.lang = lang;
		this.defaultLang = defaultLang;
	}

	public String getName() {
		return name;
	}

	public Lang getLang() {
		return lang;
	}

	public boolean isDefaultLang() {
		return defaultLang;
	}
}
