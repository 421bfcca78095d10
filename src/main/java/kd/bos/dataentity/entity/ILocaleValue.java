/*
 * Looks up a value by language id; LocaleValue backs it with a HashMap.
 */
package kd.bos.dataentity.entity;

/**
 * 多语言值：按语言标识取值
 */
public interface ILocaleValue<T> {
	T getItem(String localeId);
}
