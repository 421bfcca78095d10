/*
 * Stores one parsed JSON value into an entity's simple property; a binder can replace it.
 */
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * 把 JSON 值赋给实体的简单属性
 */
public interface ISetJsonValueAction {
	void apply(ISimpleProperty property, Object jsonValue, Object entity);
}
