/*
 * A LocaleValue of text whose default item and toString are the entry for the current Lang's id; a
 * missing entry gives null.
 */
package kd.bos.dataentity.entity;

import kd.bos.lang.Lang;

/**
 * 多语言文本
 */
public class LocaleString extends LocaleValue<String> implements ILocaleString {
	private static final long serialVersionUID = 2316306658829538463L;

	public LocaleString() {
	}

	@Override
	public String getDefaultItem() {
		return getItem(Lang.get().toString());
	}

	@Override
	public String toString() {
		return getDefaultItem();
	}
}
