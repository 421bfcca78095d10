/*
 * Stores an entity's local values by property; DynamicProperty reads and writes values through
 * getLocalValue and setLocalValue.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 动态实体的数据存储，按属性存取本地值
 */
public interface IDataStorage {
	Object getLocalValue(IDataEntityProperty property);

	void setLocalValue(IDataEntityProperty property, Object value);

	IDataStorage memberClone();
}
