/*
 * Describes a bean property that holds a list of child entities. The constructor reads the
 * collection annotation on the getter, sets the property name and looks up the item type in the
 * shared type cache. isEmpty walks the current value and reports it non-empty as soon as the item
 * type calls one element non-empty.
 */
package kd.bos.dataentity.metadata.clr;

import java.beans.PropertyDescriptor;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public final class CollectionProperty extends DataEntityProperty implements ICollectionProperty
{

	private IDataEntityType itemType;
	
	public CollectionProperty(PropertyDescriptor propertyInfo, int ordinal)
	{
		super(propertyInfo,  ordinal);

		CollectionPropertyAttribute cpAtt = propertyInfo.getReadMethod().getAnnotation(CollectionPropertyAttribute.class);
		if (!cpAtt.name().isEmpty()) {
			name = cpAtt.name();
		} else {
            // With no annotated name, the getter name minus its first three characters is used, so
            // getEntries becomes Entries.
            name = propertyInfo.getReadMethod().getName().substring(3);
		}
		this.init(cpAtt.collectionItemPropertyType());
	}

	private void init(Class<?> itemType)
	{
		this.itemType = DataEntityType.getDataEntityType(itemType);
	}

	@Override
	public IDataEntityType getItemType() {
		return this.itemType;
	}

	@Override
	public boolean isEmpty(Object dataEntity)
	{
		Object items = this.getValue(dataEntity);
		if (items == null) {
			return true;
		}
		if (items instanceof Object[]) {
			Object[] objs = (Object[]) items;
			if (objs.length == 0) {
				return true;
			}
			for (Object item : objs) {
				if (!this.itemType.isEmpty(item)) {
					return false;
				}
			}
		}
		else if (items instanceof Iterable) {
			for (Object item : (Iterable<?>) items) {
				if (!this.itemType.isEmpty(item)) {
					return false;
				}
			}
		}
		return true;
	}

}
