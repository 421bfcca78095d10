/*
 * Carries out entity writes and queries against the database route named by each entity type. The
 * list-based insert, update and save assign primary keys through the sequence reader and execute
 * the generator's batched SQL inside a required transaction. Each of them also registers a commit
 * listener that clears the objects' dirty state. Filter-based update and id-based delete first
 * query only primary keys, parse the rows page by page into objects, and generate statements for
 * each page. Read paths normalise paging and build a MultiQuery through createMultiQuery, which
 * audits queries that have neither a top limit nor any non-null filter.
 */
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.audit.Audit;
import kd.bos.audit.orm.NoFilterQuery;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORMHint;
import kd.bos.orm.dataentity.AggregateFuncs;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.orm.query.crud.BatchSql;
import kd.bos.orm.query.crud.DeleteSqlGenner;
import kd.bos.orm.query.crud.InsertSqlGenner;
import kd.bos.orm.query.crud.SaveSqlGenner;
import kd.bos.orm.query.crud.UpdateSet;
import kd.bos.orm.query.crud.UpdateSqlGenner;
import kd.bos.orm.query.crud.read.DynamicObjectParser;
import kd.bos.orm.query.crud.read.SelectFieldBuilder;
import kd.bos.orm.query.multi.MultiQuery;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class ORMImplStandard extends ORMImplBase {

	public ORMImplStandard(Map<String, IDataEntityType> entityTypeCache, ORMHint ormHint) {
		super(entityTypeCache, ormHint);
	}

	/**
	 * The entity type and route are taken from the first object and used for the whole list. Keys
	 * are assigned before SQL generation so the inserts carry them and the returned ids can be
	 * read back from the objects.
	 */
	@Override
	public List<Object> insert(final List<DynamicObject> objs) {
		if (objs.size() == 0) {
			return new ArrayList<>();
		}
		List<Object> ids = new ArrayList<>(objs.size());
		IDataEntityType dt = objs.get(0).getDataEntityType();
		DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());
		sh.getSequenceReader(dbRoute).autoSetPrimaryKey(objs, dt);
		InsertSqlGenner genner = new InsertSqlGenner(objs);
		Iterator<BatchSql> iter = genner.gen();
		try (TXHandle txHandle = TX.required("insert")) {
			while (iter.hasNext()) {
				BatchSql bs = iter.next();
				DB.executeBatch(dbRoute, "/*ORM*/ " + bs.getSql(), bs.getParams());
			}
			
			// Dirty flags are cleared only after commit, so a rollback leaves the objects marked
			// as changed and a later write still sees their changes.
			TX.addCommitListener(new CommitListener() {
				
				@Override
				public void onCommitted() {
					for (DynamicObject obj : objs) {
						ORMUtil.clearDirty(obj);
					}
				}
			});
		}
		// The ids are read after the transaction block, so they are the keys set by
		// autoSetPrimaryKey or already present on the objects.
		IDataEntityProperty pkProperty = dt.getPrimaryKey();
		for (DynamicObject obj : objs) {
			ids.add(pkProperty.getValueFast(obj));
		}
		return ids;
	}

	@Override
	public int update(final List<DynamicObject> objs) {
		if (objs.size() == 0) {
			return 0;
		}
		IDataEntityType dt = objs.get(0).getDataEntityType();
		DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());
		sh.getSequenceReader(dbRoute).autoSetPrimaryKey(objs, dt);
		UpdateSqlGenner genner = new UpdateSqlGenner(objs);
		Iterator<BatchSql> iter = genner.gen();
		try (TXHandle txHandle = TX.required("update")) {
			while (iter.hasNext()) {
				BatchSql bs = iter.next();
				// Batches the generator flags as empty updates are skipped without a database
				// call. Executed batches feed their per-statement counts to confirmUpdated, so
				// getUpdateCount reflects the counts that executeBatch returned.
				if (bs.isEmptyUpdate()) {
					continue;
				}
				int[] bc = DB.executeBatch(dbRoute, "/*ORM*/ " + bs.getSql(), bs.getParams());
				genner.confirmUpdated(bc);
			}
			
			TX.addCommitListener(new CommitListener() {
				
				@Override
				public void onCommitted() {
					for (DynamicObject obj : objs) {
						ORMUtil.clearDirty(obj);
					}
				}
			});
		}
		return genner.getUpdateCount();
	}

	@Override
	public List<Object> save(final List<DynamicObject> objs) {
		if (objs.size() == 0) {
			return new ArrayList<>();
		}
		List<Object> ids = new ArrayList<>(objs.size());
		IDataEntityType dt = objs.get(0).getDataEntityType();
		DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());
		sh.getSequenceReader(dbRoute).autoSetPrimaryKey(objs, dt);
		SaveSqlGenner genner = new SaveSqlGenner(objs);
		Iterator<BatchSql> iter = genner.gen();
		try (TXHandle txHandle = TX.required("save")) {
			while (iter.hasNext()) {
				BatchSql bs = iter.next();
				// The per-statement counts go to confirmUpdated, as in update.
				int[] bc = DB.executeBatch(dbRoute, bs.getSql(), bs.getParams());
				genner.confirmUpdated(bc);
			}
			
			TX.addCommitListener(new CommitListener() {
				
				@Override
				public void onCommitted() {
					for (DynamicObject obj : objs) {
						ORMUtil.clearDirty(obj);
					}
				}
			});
		}
		IDataEntityProperty pkProperty = dt.getPrimaryKey();
		for (DynamicObject obj : objs) {
			ids.add(pkProperty.getValueFast(obj));
		}
		return ids;
	}

	/**
	 * Returns 0 without querying when the set references no property. Otherwise only the primary
	 * keys of matching rows are loaded, each value in items is assigned to every loaded object,
	 * and an update is generated per page. The result is the sum of the update counts of all
	 * pages.
	 */
	public int update(final String entityName, UpdateSet items, QFilter[] filters) {
		Set<String> properties = items.getReferencedProperties();
		if (properties.size() == 0) {
			return 0;
		}
		String selectFields = new SelectFieldBuilder(entityName, this.entityTypeCache).buildSelectPKs();
		try(DataSet ds = this.queryDataSet("ORM", entityName, selectFields, false, filters, null)){
			IDataEntityType dt = ORMConfiguration.getDataEntityType(entityName, this.entityTypeCache);
			DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());
			int total = 0;
			DynamicObjectParser parser = new DynamicObjectParser(dbRoute, ds, entityName, this.entityTypeCache);
			Set<String> updateSet = items.properties();
			try (TXHandle txHandle = TX.required("update")) {
				Iterator<DynamicObjectCollection> ccIter = parser.parsePage();
				while (ccIter.hasNext()) {
					DynamicObjectCollection cc = ccIter.next();
					for (DynamicObject obj : cc) {
						for (String set : updateSet) {
							obj.set(set, items.get(set));
						}
					}
					UpdateSqlGenner genner = new UpdateSqlGenner(cc);
					Iterator<BatchSql> iter = genner.gen();
					while (iter.hasNext()) {
						BatchSql bs = iter.next();
						int[] bc = DB.executeBatch(dbRoute, "/*ORM*/ " + bs.getSql(), bs.getParams());
						genner.confirmUpdated(bc);
					}
					total += genner.getUpdateCount();
				}
			}
			return total;
		} 
	}

	@Override
	public int delete(String entityName, List<Object> ids) {
		IDataEntityType dt = ORMConfiguration.getDataEntityType(entityName, this.entityTypeCache);
		String selectFields = new SelectFieldBuilder(entityName, this.entityTypeCache).buildSelectPKs();
		QFilter idFilter = new QFilter(dt.getPrimaryKey().getName(), "in", ids);
		try (DataSet ds = this.queryDataSet("ORM", entityName, selectFields, false,
				new QFilter[] { idFilter }, null)) {
			DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());
			int total = 0;
			DynamicObjectParser parser = new DynamicObjectParser(dbRoute, ds, entityName, this.entityTypeCache);
			try (TXHandle txHandle = TX.required("delete")) {
				Iterator<DynamicObjectCollection> ccIter = parser.parsePage();
				while (ccIter.hasNext()) {
					DynamicObjectCollection cc = ccIter.next();
					DeleteSqlGenner genner = new DeleteSqlGenner(cc);
					Iterator<BatchSql> iter = genner.gen();
					while (iter.hasNext()) {
						BatchSql bs = iter.next();
						int[] bc = DB.executeBatch(dbRoute, "/*ORM*/ " + bs.getSql(), bs.getParams());
						// Deleted counts are confirmed per batch and summed per page into total.
						genner.confirmDeleted(bc);
					}
					total += genner.getDeleteCount();
				}
			}
			return total;
		}
	}

	@Override
	public DynamicObjectCollection getByFilter(String entityName, QFilter[] filters, String orderBys, int top) {
		// Passing true asks the builder for the full field list used to populate whole objects.
		String selectFields = new SelectFieldBuilder(entityName, this.entityTypeCache).buildSelectFields(true);
		return query(entityName, selectFields, filters, orderBys, top);
	}

	@Override
	protected DataSet queryDataSet(String algoKey, String entityName, String selectFields, boolean shouldSelectPK, QFilter[] filters,
			String groupBys, QFilter[] havings, String orderBys, int from, int length, Distinctable distinctable) {
		// Example: from=20, length=10 gives top=30, so the query fetches at most 30 rows and
		// range(20, 10) keeps rows 20 to 29. A negative length means no limit: top is -1 and
		// length is Integer.MAX_VALUE, so a positive from still drops the leading rows.
		if (from < 0) {
			from = 0;
		}

		int top;
		if (length < 0) {
			top = -1;
			length = Integer.MAX_VALUE;
		} else {
			top = from + length;
		}

		MultiQuery mq = createMultiQuery(entityName, selectFields, shouldSelectPK, filters, groupBys, havings, orderBys, top, distinctable);
		DataSet ds = mq.query(algoKey);
		// range is skipped when there is neither an offset nor a limit, returning the query result
		// as is.
		if (from > 0 || top != -1) {
			ds = ds.range(from, length);
		}
		return ds;
	}

	@Override
	protected SqlTreeNode getQuerySql(String entityName, String selectFields, boolean shouldSelectPK, QFilter[] filters, String groupBys,
			QFilter[] havings, String orderBys, int from, int length, Distinctable distinctable) {
		// Uses the same paging normalisation as queryDataSet so the SQL gets the same top. Only
		// top reaches the SQL tree; the from offset is not applied here.
		if (from < 0) {
			from = 0;
		}

		int top;
		if (length < 0) {
			top = -1;
			length = Integer.MAX_VALUE;
		} else {
			top = from + length;
		}

		MultiQuery mq = createMultiQuery(entityName, selectFields, shouldSelectPK, filters, groupBys, havings, orderBys, top, distinctable);
		return mq.getQuerySql();
	}

	@Override
	public int count(String algoKey, String entityName, QFilter[] filters) {
		// Only the row count is needed, so a constant column aliased c is selected. The other
		// overload passes its own select fields and true to queryForCount.
		MultiQuery mq = createMultiQuery(entityName, "0 c", false, filters, null, null, null, -1, null);
		return mq.queryForCount(algoKey, false);
	}

	@Override
	public int count(String algoKey, String entityName, String selectFields, QFilter[] filters) {
		MultiQuery mq = createMultiQuery(entityName, selectFields, false, filters, null, null, null, -1, null);
		return mq.queryForCount(algoKey, true);
	}

	@Override
	public Object[] aggregate(String algoKey, String entityName, String[] funcs, QFilter[] filters) {
		// Runs one query per function string and keeps the first value of each result, so
		// result[i] matches funcs[i].
		int len = funcs.length;
		Object[] result = new Object[len];
		for (int i = 0; i < len; i++) {
			AggregateFuncs aggregateFuncs = new AggregateFuncs(funcs[i]);
			MultiQuery mq = createMultiQuery(entityName, aggregateFuncs.getSelectFields(), false, filters, null, null, null, -1,
					WithEntityEntryDistinctable.get());
			result[i] = mq.queryForAggregate(algoKey, aggregateFuncs)[0];
		}
		return result;
	}

	private MultiQuery createMultiQuery(String entityName, String selectFields, boolean shouldSelectPK, QFilter[] filters, 
			String groupBys, QFilter[] havings, String orderBys, int top, Distinctable distinctable) {
		try (TraceSpan ts = Tracer.create("ORM", "createMultiQuery")) {
			// The audit flag starts true only for unlimited queries, and any non-null filter or
			// having clears it. Example: top=-1 with filters={null} and no havings is still
			// audited as having no filter.
			boolean notTopNoFilter = top < 0;
			if (notTopNoFilter) {
				if (filters != null && filters.length > 0) {
					for (QFilter f : filters) {
						if (f != null) {
							notTopNoFilter = false;
							break;
						}
					}
				}
				if (havings != null && havings.length > 0) {
					for (QFilter f : havings) {
						if (f != null) {
							notTopNoFilter = false;
							break;
						}
					}
				}
			}
			if (notTopNoFilter && Audit.isEnable()) {
				NoFilterQuery.audit("No top no filter query, oql=select " + selectFields + " from " + entityName + ".");
			}
			IDataEntityType dt = ORMConfiguration.getDataEntityType(entityName, this.entityTypeCache);
			DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());
			return MultiQuery.create(dbRoute, dt, selectFields, shouldSelectPK, filters, groupBys, havings, orderBys, top, this.entityTypeCache, this.ormHint, distinctable);
		}
	}

	@Override
	public RowMeta genRowMeta(String entityName, String selectFields) {
		IDataEntityType dt = ORMConfiguration.getDataEntityType(entityName, this.entityTypeCache);
		DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());
		// Built with top 1 and no filters only to derive the row metadata; it goes straight to
		// MultiQuery.create, so the no-filter audit does not apply.
		MultiQuery mq = MultiQuery.create(dbRoute, dt, selectFields, false, null, null, null, null, 1, entityTypeCache, this.ormHint, null);
		return mq.genRowMeta();
	}

}
