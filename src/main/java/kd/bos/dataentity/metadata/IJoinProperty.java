/*
 * Pairs the foreign-key property with the property it joins to.
 */
package kd.bos.dataentity.metadata;

/**
 * 关联属性：外键属性与被关联的属性
 */
public interface IJoinProperty {
	IDataEntityProperty getFKProperty();

	IDataEntityProperty getJoinProperty();
}
