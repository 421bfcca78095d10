/*
 * Metadata hooks the ORM calls: an entity type by name, a copy of a given type, the entity name
 * behind a basedata property, and the item type of a multi-basedata property.
 */
package kd.bos.orm.impl;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 实体元数据提供者：ORM按实体名取实体类型。
 */
public interface ORMEntityInvoker {

	DynamicObjectType getDataEntityType(String entityName);

	IDataEntityType cloneDataEntityType(IDataEntityType dt);

	String getBaseDataEntityName(IComplexProperty basedataProperty);

	IDataEntityType getMulBasedataPropDataEntityType(IDataEntityProperty propertyType);
}
