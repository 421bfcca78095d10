/*
 * Pairs an EntityItem with one of its metadata properties. The name comes from the property type,
 * and toString joins the item's full object name and the property name with a dot; for example,
 * "bill.entry" and "qty" give "bill.entry.qty".
 */
package kd.bos.orm.query;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A property of an entity item: the metadata property and the item that holds it.
 */
public class EntityItemProperty {

	private EntityItem entityItem;

	private IDataEntityProperty propertyType;

	private Map<String, IDataEntityType> entityTypeCache;

	EntityItemProperty(EntityItem entityItem, IDataEntityProperty propertyType, Map<String, IDataEntityType> entityTypeCache) {
		this.entityItem = entityItem;
		this.propertyType = propertyType;
		this.entityTypeCache = entityTypeCache;
	}

	public EntityItem getEntityItem() {
		return entityItem;
	}

	public String getPropertyName() {
		return propertyType.getName();
	}

	public IDataEntityProperty getPropertyType() {
		return propertyType;
	}

	/**
	 * Package-private; only the item is swapped, and the property stays the same.
	 */
	void replaceFullPropertiesEntityItem(EntityItem entityItem) {
		this.entityItem = entityItem;
	}

	@Override
	public String toString() {
		return entityItem.getFullObjectName() + "." + getPropertyName();
	}
}
