/*
 * A HashMap from language id to value; getItem and setItem are get and put, so a missing id
 * returns null.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;

/**
 * 多语言值，语言标识到值的映射
 */
public class LocaleValue<T> extends HashMap<String, T> implements ILocaleValue<T> {
	private static final long serialVersionUID = -1433415826401935380L;

	@Override
	public T getItem(String localeId) {
		return get(localeId);
	}

	public void setItem(String localeId, T value) {
		put(localeId, value);
	}
}
