/*
 * Adds a cache to reference loading. Entities read from the database have their own references
 * loaded and are then written to the distributed and local caches. Reference tasks are first
 * filled from the cache, and the entities taken from the cache then have their references loaded
 * in the same way.
 */
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DataEntityReference;
import kd.bos.dataentity.entity.DataEntityReferenceList;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.DataEntityCacheType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class CachedLoadReferenceObjectManager extends LoadReferenceObjectManager {

	public CachedLoadReferenceObjectManager(IDataEntityType dt,
			boolean onlyDbProperty) {
		super(dt, onlyDbProperty);

	}

	@Override
	protected Object[] Read(IDataEntityType dt, Object[] ids) {
		Object[] list = super.Read(dt, ids);

		CachedLoadReferenceObjectManager manager = new CachedLoadReferenceObjectManager(
				dt, false);
		// The references of the entities just read are loaded with onlyDbProperty false before the
		// entities are put in the cache.
		manager.Load(list);

		ISimpleProperty pk = dt.getPrimaryKey();
		// DataEntityCacheManager's constructor throws when the type has no primary key, and this
		// check avoids that exception; an empty read writes nothing.
		if (pk != null && list.length > 0) {
			DataEntityCacheManager cacheManager = new DataEntityCacheManager(dt);
			cacheManager.put(list);
		}
		return list;
	}

	@Override
	protected Collection<DataEntityReferenceList> GetTasks(
			Object[] dataEntities) {
		Collection<DataEntityReferenceList> tasks = super.GetTasks(dataEntities);
		for (DataEntityReferenceList task : tasks) {
			doTaskFromCache(new DataEntityCacheManager(task
					.getDataEntityType()), task);
		}
		return tasks;
	}

	private void doTaskFromCache(IDataEntityCacheManager cacheManager,
			List<DataEntityReference> task) {
		List<DynamicObject> fromCacheObjects = new ArrayList<>();
		// A set removes repeated oids, so one cache lookup covers the whole task with distinct
		// keys. Items that are not in the cache are left as they are.
		Set<Object> pkids = new HashSet<>();
		for (DataEntityReference item : task) {
			pkids.add(item.getOid());
		}

		Map<Object, Object> cacheMap = cacheManager.get(pkids.toArray());

		for (DataEntityReference item : task) {
			DynamicObject dataEntity = (DynamicObject) cacheMap.get(item
					.getOid());
			if (dataEntity != null) {
				// With the Share cache type, every referencing item receives the same cached
				// instance. Otherwise each item gets its own copy of every property, built on the
				// cache manager's type.
				boolean bShare = cacheManager.getDataEntityType().getCacheType()
						.equals(DataEntityCacheType.Share);
				if (bShare) {
					item.setDataEntity(dataEntity);
				} else {
					// 把缓存中的实体，类型复制给要关联的属性以支持动态类型；
					DynamicObjectType dt = (DynamicObjectType) cacheManager
							.getDataEntityType();
					DynamicObject newobj = new DynamicObject(dt);

					for (IDataEntityProperty prop : cacheManager
							.getDataEntityType().getProperties()) {
						Object val = prop.getValue(dataEntity);
						prop.setValue(newobj, val);
					}

					item.setDataEntity(newobj);
					fromCacheObjects.add(newobj);
				}
				fromCacheObjects.add(dataEntity);
			}
		}

		// Entities filled from the cache have their own references loaded through this class too,
		// with the current onlyDbProperty setting.
		CachedLoadReferenceObjectManager manager = new CachedLoadReferenceObjectManager(
				cacheManager.getDataEntityType(), super.getOnlyDbProperty());
		Object[] cacheObjects = fromCacheObjects.toArray();
		manager.Load(cacheObjects);
	}
}
