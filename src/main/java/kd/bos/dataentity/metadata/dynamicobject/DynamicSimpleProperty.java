/*
 * Describes a plain-valued property of a dynamic entity: whether it is the primary key, which
 * column type it maps to, whether its value is localized, and how its value is reset to the
 * default and checked against it before writing.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

/**
 * 动态简单属性，对应数据库表中的一个字段
 */
@KSObject
public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
	private static final long serialVersionUID = 6253012950186343302L;

	/**
	 * False for a new property; only setPrimaryKey changes it.
	 */
	private boolean _isPrimaryKey;

	public DynamicSimpleProperty() {
	}

	public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
		super(name, propertyType, defaultValue, false);
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute
	public boolean isPrimaryKey() {
		return _isPrimaryKey;
	}

	public void setPrimaryKey(boolean value) {
		_isPrimaryKey = value;
	}

	/**
	 * Types.OTHER, which lets the mapping choose the column type from the property type.
	 */
	@Override
	public int getDbType() {
		return java.sql.Types.OTHER;
	}

	@Override
	public boolean isLocalizable() {
		// True when the property type is ILocaleString or any type that implements it.
		return ILocaleString.class.isAssignableFrom(getPropertyType());
	}

	@Override
	public boolean isEncrypt() {
		return false;
	}

	@Override
	public void resetValue(Object dataEntity) {
		// Goes through setValue, so a reset takes the same path as any other assignment of the
		// default value.
		setValue(dataEntity, getDefaultValue());
	}

	/**
	 * A value equal to the default need not be serialized.
	 */
	@Override
	public boolean shouldSerializeValue(Object dataEntity) {
		return !ObjectUtils.nullSafeEquals(getValue(dataEntity), getDefaultValue());
	}
}
