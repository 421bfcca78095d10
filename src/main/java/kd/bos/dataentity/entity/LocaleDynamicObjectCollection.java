package kd.bos.dataentity.entity;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 多语言行集合：每行存放一种语言（localeid）的各多语言字段值
 */
public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
	private static final long serialVersionUID = -3006962040727286571L;

	public LocaleDynamicObjectCollection(DynamicObjectType dt, DynamicObject parent) {
		super(dt, parent);
	}

	/**
	 * The row of the locale, or null. The holder may be null when only the answer is wanted.
	 */
	public boolean findByLocaleId(String localeId, RefObject<DynamicObject> item) {
		for (DynamicObject row : this) {
			if (localeId != null && localeId.equals(row.get(DynamicObjectType.LOCALEID))) {
				if (item != null) {
					item.argvalue = row;
				}
				return true;
			}
		}
		return false;
	}

	public DynamicObject getOrCreateItemByLocaleId(String localeId) {
		RefObject<DynamicObject> item = new RefObject<DynamicObject>();
		if (findByLocaleId(localeId, item)) {
			return item.argvalue;
		}
		DynamicObject row = addNew();
		row.set(DynamicObjectType.LOCALEID, localeId);
		return row;
	}

	/**
	 * Null when there is no row for the locale.
	 */
	public Object getValue(IDataEntityProperty property, String localeId) {
		RefObject<DynamicObject> item = new RefObject<DynamicObject>();
		if (findByLocaleId(localeId, item)) {
			return property.getValueFast(item.argvalue);
		}
		return null;
	}

	public void setValue(IDataEntityProperty property, String localeId, String value) {
		property.setValueFast(getOrCreateItemByLocaleId(localeId), value);
	}

	/**
	 * Clears the property in every row; the rows stay.
	 */
	public void clearValue(IDataEntityProperty property) {
		for (DynamicObject row : this) {
			property.setValueFast(row, null);
		}
	}
}
