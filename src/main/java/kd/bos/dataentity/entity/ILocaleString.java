package kd.bos.dataentity.entity;

import java.util.Map;

/**
 * 多语言文本：语言标识到文本的映射
 */
public interface ILocaleString extends ILocaleValue<String>, Map<String, String> {

	@Override
	String getItem(String localeId);

	void setItem(String localeId, String value);

	/**
	 * The text of the current language.
	 */
	String getDefaultItem();

	/**
	 * Same as getDefaultItem unless an implementation says otherwise.
	 */
	default String getLocaleValue() {
		return getDefaultItem();
	}
}
