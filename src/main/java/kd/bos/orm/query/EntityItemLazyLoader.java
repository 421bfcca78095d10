/*
 * Resolves dotted alias paths to query nodes, building them on demand and caching every node of
 * each built tree by name. A path is resolved by first loading its parent path, so "bill.customer"
 * loads "bill" first and then adds the customer node under it.
 */
package kd.bos.orm.query;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.ORMConfiguration;

public class EntityItemLazyLoader {

	private Map<String, EntityItem> entityItemMap;

	private Map<String, IDataEntityType> entityTypeCache;

	public EntityItemLazyLoader(QContext allCtx, Map<String, IDataEntityType> entityTypeCache) {
		// Given a context, reuses that context's loader map so nodes built here are visible to it
		// as well.
		this.entityItemMap = (allCtx == null ? new HashMap<String, EntityItem>() : allCtx.entityItemLoader.entityItemMap);
		this.entityTypeCache = entityTypeCache;
	}

	public EntityItem load(IDataEntityType entityType, String asObjectName) {
		// Keys come from toEntityItemMap, so a built root is stored under its lowercased alias.
		EntityItem ei = load(asObjectName);
		if (ei == null) {
			ei = EntityItem.from(entityType, asObjectName, 1,this.entityTypeCache);
			this.entityItemMap.putAll(ei.toEntityItemMap());
		}
		return ei;
	}

	public EntityItem load(String fullObjectName) {
		EntityItem ei = this.entityItemMap.get(fullObjectName);
		if (ei == null) {
			int p = fullObjectName.lastIndexOf('.');
			if (p == -1) {
				// A path without a dot is taken as an entity name; an unknown name yields null
				// instead of an exception.
				try {
					IDataEntityType entityType = ORMConfiguration.getDataEntityType(fullObjectName, this.entityTypeCache);
					ei = EntityItem.from(entityType, fullObjectName, 1,this.entityTypeCache);
					this.entityItemMap.putAll(ei.toEntityItemMap());
					return ei;
				} catch (EntityNotExistsException e) {
					return null;
				}
			}
			String parentFullObjectName = fullObjectName.substring(0, p);
			EntityItem parentEI = load(parentFullObjectName);
			if (parentEI == null) {
				return null;
			}
			// Loading the parent may already have registered this path as one of its child nodes.
			ei = this.entityItemMap.get(fullObjectName);
			if (ei != null) {
				return ei;
			}
			String propertyName = fullObjectName.substring(p + 1);
			IDataEntityProperty property = parentEI.entityType.getProperties().get(propertyName);
			if(property == null){
				// property为null时,需要更新parentEI,再次查找property
				parentEI.replaceFullProperties();
				property = parentEI.entityType.getProperties().get(propertyName);
			}

			if (!(property instanceof IComplexProperty)) {
				// Non-reference paths, unknown ones included, only match existing child nodes by
				// exact name, so the result may be null.
				for (EntityItem subItem : parentEI.subItems) {
					if (subItem.getFullObjectName().equals(fullObjectName)) {
						ei = subItem;
						break;
					}
				}
			} else {
				IComplexProperty cp = (IComplexProperty) property;
				IDataEntityType entityType = ORMConfiguration.getBaseDataEntityType(cp, this.entityTypeCache);
				// Built at level 1 of 1 so its own references are not expanded; the join is set
				// afterwards because this call passes none.
				ei = EntityItem.from(parentEI, null, entityType, false, fullObjectName,
						1, 1,this.entityTypeCache);
				ei.joinProperty = new EntityItemJoinProperty(parentEI, property,this.entityTypeCache);
				this.entityItemMap.putAll(ei.toEntityItemMap());
			}
		}
		return ei;
	}
}
