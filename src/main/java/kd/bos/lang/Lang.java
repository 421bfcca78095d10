package kd.bos.lang;

import java.util.Locale;

/**
 * The languages the platform speaks. The name is the locale id stored with localized values
 * (e.g. FLocaleId 'zh_CN'). The current language comes from the registered LangHolder.
 */
public enum Lang {

	zh_CN(Locale.SIMPLIFIED_CHINESE), zh_TW(Locale.TRADITIONAL_CHINESE), en_US(Locale.US);

	private static volatile LangHolder holder;

	private final Locale locale;

	private Lang(Locale locale) {
		this.locale = locale;
	}

	public Locale getLocale() {
		return locale;
	}

	/**
	 * The IETF tag of the locale, e.g. "zh-CN".
	 */
	public String getLangTag() {
		return locale.toLanguageTag();
	}

	public static Lang defaultLang() {
		return zh_CN;
	}

	/**
	 * The current language from the registered holder, else the default language.
	 */
	public static Lang get() {
		LangHolder h = holder;
		Lang lang = (h == null) ? null : h.get();
		return lang == null ? defaultLang() : lang;
	}

	public static void setHolder(LangHolder langHolder) {
		holder = langHolder;
	}

	/**
	 * The language for a locale id such as "zh_CN" or a tag such as "zh-CN"; null when none
	 * matches.
	 */
	public static Lang from(String lang) {
		if (lang == null) {
			return null;
		}
		for (Lang l : values()) {
			if (l.name().equalsIgnoreCase(lang) || l.getLangTag().equalsIgnoreCase(lang)) {
				return l;
			}
		}
		return null;
	}
}
