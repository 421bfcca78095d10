package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

/**
 * 动态属性：值存放在动态实体的数据存储中，按属性序号存取。
 * A stored null reads back as the default value. Setting a value different from the stored one
 * raises a property change on the entity, which marks the property dirty.
 */
@KSObject
public class DynamicProperty extends DynamicMetadata implements IDataEntityProperty {
	private static final long serialVersionUID = -2493633867960264340L;

	private String _name;
	private String _alias;
	protected Class<?> _propertyType;
	private Object _defaultValue;
	private boolean _isReadonly;
	private int _ordinal;
	private IDataEntityType _parent;

	public DynamicProperty() {
	}

	public DynamicProperty(String name, Class<?> propertyType, Object defaultValue, boolean isReadonly) {
		_name = name;
		_propertyType = propertyType;
		_defaultValue = defaultValue;
		_isReadonly = isReadonly;
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute
	public String getName() {
		return _name;
	}

	public void setName(String value) {
		_name = value;
	}

	@Override
	@KSMethod
	@SimplePropertyAttribute
	public String getAlias() {
		return _alias;
	}

	public void setAlias(String value) {
		_alias = value;
	}

	@Override
	public Class<?> getPropertyType() {
		return _propertyType;
	}

	@Override
	public boolean getReadOnly() {
		return _isReadonly;
	}

	@Override
	public int getOrdinal() {
		return _ordinal;
	}

	void setOrdinal(int value) {
		_ordinal = value;
	}

	@Override
	public IDataEntityType getParent() {
		return _parent;
	}

	void setParent(IDataEntityType parent) {
		_parent = parent;
	}

	public Object getDefaultValue() {
		return _defaultValue;
	}

	@Override
	public boolean hasDefaultValue() {
		return _defaultValue != null;
	}

	@Override
	public Object getValue(Object dataEntity) {
		return getDTValue((DynamicObject) dataEntity);
	}

	@Override
	public Object getValueFast(Object dataEntity) {
		return getDTValueFast((DynamicObject) dataEntity);
	}

	@Override
	public void setValue(Object dataEntity, Object value) {
		setDTValue((DynamicObject) dataEntity, value);
	}

	@Override
	public void setValueFast(Object dataEntity, Object value) {
		setDTValue((DynamicObject) dataEntity, value);
	}

	public Object getDTValue(DynamicObject obj) {
		return getDTValueFast(obj);
	}

	public Object getDTValueFast(DynamicObject obj) {
		Object value = obj.getDataStorage().getLocalValue(this);
		return value == null ? _defaultValue : value;
	}

	/**
	 * The change event is raised after the value is stored; DynamicObject suppresses it while
	 * initializing.
	 */
	public void setDTValue(DynamicObject obj, Object value) {
		Object oldValue = obj.getDataStorage().getLocalValue(this);
		obj.getDataStorage().setLocalValue(this, value);
		if (!ObjectUtils.nullSafeEquals(oldValue, value)) {
			obj.OnPropertyChanged(new DataEntityPropertyChangedEventArgs(obj, this, oldValue, value));
		}
	}

	/**
	 * Null, empty text, an empty map, zero and the epoch date are empty.
	 */
	@Override
	public boolean isEmpty(Object dataEntity) {
		Object value = getValue(dataEntity);
		if (value == null) {
			return true;
		}
		if (value instanceof String) {
			return ((String) value).isEmpty();
		}
		if (value instanceof Map) {
			return ((Map<?, ?>) value).isEmpty();
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() == 0;
		}
		if (value instanceof Date) {
			return ((Date) value).getTime() == 0;
		}
		return false;
	}

	/**
	 * Called on each property of a cloned type once the type holds all its cloned properties.
	 */
	protected void afterClone() {
	}

	@Override
	public String toString() {
		return _name;
	}
}
