/*
 * Stores the value held by an XML element into an entity's simple property; a binder can replace
 * it.
 */
package kd.bos.dataentity.serialization;

import org.dom4j.Element;

import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * 把 XML 节点的值赋给实体的简单属性
 */
public interface ISetValueAction {
	void apply(ISimpleProperty property, Element element, Object entity);
}
