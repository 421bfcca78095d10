/*
 * Implements writes and filtered reads through DataManager on top of ORMImplStandard. A save gives
 * objects their missing keys from the route's sequence reader, then runs DataManager.save in a
 * required transaction. An object counts as loaded when it has a primary-key snapshot set. Update
 * saves a loaded object as it is, but only if its row still exists, and merges any other object
 * into a freshly read copy through copyDirtyValue. Filtered reads first query only key values,
 * then load the full objects and their references.
 */
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORMHint;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.QFilter;

public class ORMImplSnapshot extends ORMImplStandard {

	public ORMImplSnapshot(Map<String, IDataEntityType> entityTypeCache, ORMHint ormHint) {
		super(entityTypeCache, ormHint);
	}

	/**
	 * Rejects the whole list before anything is saved if any object has a primary-key snapshot
	 * set, since that marks an object already stored; otherwise it is a plain save.
	 */
	@Override
	public List<Object> insert(List<DynamicObject> objs) {
		for (DynamicObject obj : objs) {
			if (obj.getDataEntityState().getPkSnapshotSet() != null)
			{
				Object id = obj.getPkValue();
				throw new IllegalArgumentException("不可insert已经存在的对象(主键："+id+")。");
			}
		}
		return this.save(objs);
	}
	
	/**
	 * All objects are handled with the type and route of the first one. Keys are assigned before
	 * the transaction and read back afterwards, so ids come out in input order. An empty list
	 * returns an empty list without touching the database.
	 */
	@Override
	public List<Object> save(List<DynamicObject> objs) {
		List<Object> ids = new ArrayList<>(objs.size());
		if (objs.size() > 0 )
		{
			IDataEntityType dt = objs.get(0).getDataEntityType();
			DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());
			Object[] array = objs.toArray(new Object[objs.size()]);
			sh.getSequenceReader(dbRoute).autoSetPrimaryKey(array, dt);
			DataManager domainORM = new DataManager(dt, dbRoute);
			try (TXHandle h = TX.required("save")) {
				domainORM.save(array);
			}
			
			IDataEntityProperty pkProperty = dt.getPrimaryKey();
			for (DynamicObject obj : objs) {
				ids.add(pkProperty.getValueFast(obj));
			}
		}
		return ids;
	}

	/**
	 * Returns how many objects were found and saved; an object whose row no longer exists is
	 * skipped and not counted.
	 */
	@Override
	public int update(List<DynamicObject> objs) {
		int c = 0;
		if (objs.size() > 0 )
		{
			IDataEntityType dt = objs.get(0).getDataEntityType();
			DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());
			String entityName = dt.getName();
			
			// The type is looked up again by name in the cache, so reads, merges and the save use
			// the cached type instead of the object's own type instance.
			dt = ORMConfiguration.getDataEntityType(entityName, entityTypeCache);
			
			IDataEntityProperty pk = dt.getPrimaryKey();
			DataManager domainORM = new DataManager(dt, dbRoute);
			List<DynamicObject> stubs = new ArrayList<>(objs.size());
			for (DynamicObject obj : objs)
			{
				// Without a snapshot, the stored row is read, only dirty values are copied onto it
				// and that copy is saved, so untouched fields keep their stored values.
				if (obj.getDataEntityState().getPkSnapshotSet() == null)
				{
					DynamicObject stub = (DynamicObject)domainORM.read(pk.getValueFast(obj));
					if (stub == null) continue;
					copyDirtyValue(obj, stub, dt);
					stubs.add(stub);
					c++;
				}
				else
				{
					if (exists(entityName, pk.getValueFast(obj)))
					{
						stubs.add(obj);
						c++;
					}
				}
			}
			Object[] stubObjects = stubs.toArray(new Object[stubs.size()]);
			// Key assignment runs over the merged objects before all of them are saved in one
			// transaction.
			sh.getSequenceReader(dbRoute).autoSetPrimaryKey(stubObjects, dt);
			try (TXHandle h = TX.required("update")) {
				domainORM.save(stubObjects);
			}
		}
		return c;
	}
	
	
	/**
	 * Copies changes from dirtyObj into newObj, going down into entry rows. Dirty scalar
	 * properties are copied only if dt has a property of that name. Then every collection property
	 * of dt is merged row by row, dirty or not, except those that are null on dirtyObj.
	 */
	private void copyDirtyValue(DynamicObject dirtyObj, DynamicObject newObj,
			                    IDataEntityType dt)
	{
		Iterator<IDataEntityProperty> iter = dirtyObj.getDataEntityState().GetDirtyProperties().iterator();
		while (iter.hasNext()) {
			IDataEntityProperty p = iter.next();
			if (p instanceof ICollectionProperty) {
				continue;
			}
			if (dt.getProperties().containsKey(p.getName())) {
				newObj.set(p, dirtyObj.get(p));
			}
		}
		List<IDataEntityProperty> collectionPS = dt.getProperties().stream()
				.filter(cp -> cp instanceof ICollectionProperty).collect(Collectors.toList());
		for (IDataEntityProperty cp : collectionPS) {
			DynamicObjectCollection cc = (DynamicObjectCollection) dirtyObj.get(cp);
			if (cc == null)
			{
				continue;
			}
			DynamicCollectionProperty ccp = (DynamicCollectionProperty) cp;
			DynamicObjectType ccdt = ccp.getDynamicCollectionItemPropertyType();
			DynamicObjectCollection stubCC = newObj.getDynamicObjectCollection(cp);
			// Locale rows: an empty stub collection simply takes the insert rows. Otherwise rows
			// are paired by localeid, matched rows are merged, unmatched ones are appended, and
			// deleted locales are removed.
			if (cc instanceof LocaleDynamicObjectCollection) {
				if (stubCC.size() == 0)
				{
					stubCC.addAll((List)cc.getInsertRows());
				}
				else
				{
					// locale rows are matched by their locale id
					Map<Object, DynamicObject> stubRowMap = stubCC.stream()
						.collect(Collectors.toMap(obj -> obj.getString("localeid"), row -> row));
					for (DynamicObject row : cc) {
						DynamicObject stubRow = stubRowMap.get(row.getString("localeid"));
						if (stubRow != null)
						{
							copyDirtyValue(row, stubRow, ccdt);
						}
						else
						{
							stubCC.add(row);
						}
					}
					for (DynamicObject row : cc.getDeleteRows()) {
						stubCC.remove(stubRowMap.get(row.getString("localeid")));
					}
				}
			} else {
				// Other rows are paired by key. Update rows are merged into their matching stub
				// row and ignored when there is none; delete rows are removed and insert rows
				// appended last. The map holds only rows already in the stub, so appended rows are
				// never matched.
				Map<Object, DynamicObject> stubRowMap = stubCC.stream()
						.collect(Collectors.toMap(obj -> obj.getPkValue(), row -> row));
				for (DynamicObject row : cc.getUpdateRows()) {
					DynamicObject stubRow = stubRowMap.get(row.getPkValue());
					if (stubRow != null)
					{
						copyDirtyValue(row, stubRow, ccdt);
					}
				}
				for (DynamicObject row : cc.getDeleteRows()) {
					stubCC.remove(stubRowMap.get(row.getPkValue()));
				}
				for (DynamicObject row : cc.getInsertRows()) {
					stubCC.add(row);
				}
			}
		}
	}
	
	
	/**
	 * Null or empty ids return 0 without opening a transaction; otherwise DataManager deletes them
	 * and its count is returned.
	 */
	@Override
	public int delete(String fullEntityName, List<Object> ids) {
		if (ids != null && ids.size() > 0) {
			try (TXHandle h = TX.required("delete")) {
				return new DataManager(ORMConfiguration.getDataEntityType(fullEntityName, entityTypeCache)).delete(ids);
			}
		}
		return 0;
	}

	/**
	 * Two steps: a query selects only keys with the given filters, order and top, then
	 * DataManager.read loads the full objects for those keys before their references are loaded.
	 */
	@Override
	public DynamicObjectCollection getByFilter(String fullEntityName, QFilter[] filters, String orderBys, int top) {
		DynamicObjectType dt = ORMConfiguration.getDataEntityType(fullEntityName, entityTypeCache);
		String pk = dt.getPrimaryKey().getName();
		String selectFields = pk;
		DataManager domainORM = new DataManager(dt);
		List<Object> ids = new ArrayList<>();
		try (DataSet ds = queryDataSet("ORM", fullEntityName, selectFields, false, filters, null, null, orderBys, 0, top, null);) {
			for (Row row : ds) {
				ids.add(row.get(0));
			}
		}
		Object[] objs = domainORM.read(ids);
		CachedLoadReferenceObjectManager manager = new CachedLoadReferenceObjectManager(dt, false);// 装载引用对象包括基础资料
		manager.Load(objs);
		DynamicObjectCollection cc = new DynamicObjectCollection(dt, null);
		for (Object obj : objs) {
			cc.add((DynamicObject) obj);
		}
		return cc;
	}
}
