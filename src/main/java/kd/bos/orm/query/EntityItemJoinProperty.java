/*
 * Describes how a query node joins its parent: the property as declared on the parent, the
 * parent-side property and the key it meets on the child side. The second constructor derives
 * these from the property kind and then climbs out of entry types. replaceFullPropertiesEntityItem
 * re-points the parent after EntityItem upgrades a node in place.
 */
package kd.bos.orm.query;

import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IJoinProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.orm.impl.ORMConfiguration;

public class EntityItemJoinProperty {

	private EntityItem parentEntityItem;

	/**
	 * The property as declared; it differs from parentJoinProperty only for IJoinProperty, where
	 * the parent side is its foreign key.
	 */
	private IDataEntityProperty parentOriginProperty;

	private IDataEntityProperty parentJoinProperty;

	private IDataEntityProperty subJoinProperty;

	private boolean isIJoinProperty = false;


	EntityItemJoinProperty(EntityItem parentEntityItem, IDataEntityProperty parentJoinProperty, IDataEntityProperty subJoinProperty) {

		this.parentEntityItem = parentEntityItem;
		this.parentOriginProperty = parentJoinProperty;
		this.parentJoinProperty = parentJoinProperty;
		this.subJoinProperty = subJoinProperty;
	}

	EntityItemJoinProperty(EntityItem parentEntityItem, IDataEntityProperty property, Map<String, IDataEntityType> entityTypeCache) {
		this.parentEntityItem = parentEntityItem;
		this.parentOriginProperty = property;
		if (property instanceof IJoinProperty) {
			IJoinProperty jp = ((IJoinProperty) property);
			this.parentJoinProperty = jp.getFKProperty();
			this.subJoinProperty = jp.getJoinProperty();
			isIJoinProperty = true;
		} else {
			this.parentJoinProperty = property;
			// Collections, locale included, meet the owning node type's primary key on the child
			// side.
			if (property instanceof ICollectionProperty) {
				if (property instanceof DynamicLocaleProperty) {
					subJoinProperty = parentEntityItem.entityType.getPrimaryKey(); // 多语言join时，使用父表连接父表的主键
				} else {
					subJoinProperty = parentEntityItem.entityType.getPrimaryKey();
				}
			} else if (property instanceof IComplexProperty) {
				IComplexProperty cp = (IComplexProperty) property;
				IDataEntityType type = cp.getComplexType();
				// A null complex type is resolved through the base-data lookup and the shared
				// cache.
				if (cp.getComplexType() == null){
					type = ORMConfiguration.getBaseDataEntityType(cp, entityTypeCache);
				}
				subJoinProperty = type.getPrimaryKey();
			} else {
				throw new IllegalArgumentException("不支持该join属性：" + property);
			}
		}
		//如果joinproperty位于内嵌entity（二级集合）内部，调整subJoinProperty为parent的parent的主键
		while (ORMConfiguration.isEntryEntityType(subJoinProperty.getParent())) {
			subJoinProperty = subJoinProperty.getParent().getParent().getPrimaryKey();
		}
	}

	@Override
	public String toString() {
		return parentJoinProperty.getName() + ":" + subJoinProperty.getName();
	}

	void replaceFullPropertiesEntityItem(EntityItem entityItem){
		this.parentEntityItem = entityItem;
	}

	public EntityItem getParentEntityItem() {
		return parentEntityItem;
	}

	public IDataEntityProperty getSubJoinPropertyType() {
		return subJoinProperty;
	}
	
	public IDataEntityProperty getParentJoinPropertyType() {
		return parentJoinProperty;
	}

	public  IDataEntityProperty getParentOriginProperty() {
		return parentOriginProperty;
	}

	public boolean isIJoinProperty() {
		return isIJoinProperty;
	}
}
