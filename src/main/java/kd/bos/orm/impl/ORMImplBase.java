/*
 * Shared base of the ORM implementations. Subclasses supply the raw query, SQL building and write
 * operations, and this class builds key reads, existence checks, fetched deletes, OQL queries and
 * id generation on top of them. Entity types are resolved by name through ORMConfiguration against
 * entityTypeCache. Most read helpers end in the abstract queryDataSet with the algo key "ORM". OQL
 * text is parsed into a QInfo whose having and where clauses become QFilter arrays before that
 * call. Keys and numeric ids come from a sequence reader picked per database route through sh.
 */
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.orm.query.crud.read.DynamicObjectParser;
import kd.bos.orm.query.oql.g.expr.WhereQFilters;
import kd.bos.orm.query.oql.q.expr.QInfo;
import kd.bos.orm.sequence.SequenceReader;

public abstract class ORMImplBase {

	/**
	 * Entity types by name, passed to every ORMConfiguration lookup here and to
	 * DynamicObjectParser, so resolved types are shared with the subclasses.
	 */
	protected final Map<String, IDataEntityType> entityTypeCache;

	/**
	 * Hands out the SequenceReader for a DBRoute; setPrimaryKey, genIds and the subclass saves
	 * take their keys from it.
	 */
	protected final SequenceReaderLazyHolder sh = new SequenceReaderLazyHolder();

	protected final ORMHint ormHint;

	protected ORMImplBase(Map<String, IDataEntityType> entityTypeCache, ORMHint ormHint) {
		this.entityTypeCache = entityTypeCache;
		this.ormHint = ormHint;
	}

	public abstract DynamicObjectCollection getByFilter(String fullEntityName, QFilter[] filters, String orderBys, int top);

	public abstract List<Object> insert(List<DynamicObject> objs);

	public abstract List<Object> save(List<DynamicObject> objs);

	public abstract int update(List<DynamicObject> objs);

	public abstract int delete(String fullEntityName, List<Object> ids);

	public abstract int count(String fullEntityName, String distinct, QFilter[] filters);

	public abstract int count(String fullEntityName, String fromEntity, String distinct, QFilter[] filters);

	public abstract Object[] aggregate(String fullEntityName, String selectFields, String[] orderbys, QFilter[] filters);

	public abstract RowMeta genRowMeta(String fullEntityName, String selectFields);

	protected abstract DataSet queryDataSet(String algoKey, String fullEntityName, String selectFields, boolean shouldSelectPK, QFilter[] filters, String groupBys,
			QFilter[] havingFilters, String orderBys, int start, int top, Distinctable distinctable);
	
	protected abstract SqlTreeNode getQuerySql(String fullEntityName, String selectFields, boolean shouldSelectPK, QFilter[] filters, String groupBys,
			QFilter[] havingFilters, String orderBys, int start, int top, Distinctable distinctable) ;

	/**
	 * Turns a parsed OQL into the arguments of the abstract queryDataSet. The having clause is
	 * bound first and takes params from the front, the where clause gets what is left, and a
	 * distinct OQL passes WithDistinctable. The row window is always start 0 with the OQL's own
	 * top.
	 */
	DataSet queryDataSet(String algoKey ,QInfo qInfo,Object[] params) {
		int havingUsedParamCount = 0;
		String having = qInfo.getHaving();
		QFilter[] havingFilters = null;
		if (having != null && having.trim().length() > 0) {
			WhereQFilters wq = WhereQFilters.parseFrom(having);
			havingFilters = new QFilter[] { wq.createQFilter(params) };
			havingUsedParamCount = wq.usedParamCount();
		}
		String filters = qInfo.getFilters();
		QFilter[] whereFilters = null;
		if (filters != null && filters.trim().length() > 0) {
			Object[] whereFilterParams = params;
			// With params [a, b, c] and a having clause that uses one parameter, the where clause
			// is bound to [b, c]. With no having clause the count stays 0 and the full array is
			// passed as is.
			if (whereFilterParams != null && whereFilterParams.length > 0 && havingUsedParamCount > 0) {
				whereFilterParams = new Object[params.length - havingUsedParamCount];
				System.arraycopy(params, havingUsedParamCount, whereFilterParams, 0, whereFilterParams.length);
			}
			whereFilters = QFilter.of(filters, whereFilterParams).toArray();
		}
		Distinctable distinctable = qInfo.isDistinct() ? WithDistinctable.get() : null;
		return queryDataSet(algoKey, qInfo.getEntityName(), 
				qInfo.getSelectFields(),
				qInfo.isShouldSelectPK(), whereFilters, 
				qInfo.getGroupBys(),
				havingFilters, 
				qInfo.getOrderBys(), 
				0, qInfo.getTop(),
				distinctable
				);
	}
	
	/**
	 * Builds the same arguments as the QInfo queryDataSet above but returns the SQL tree from
	 * getQuerySql instead of running it, so both methods must split params the same way for the
	 * SQL to match the query.
	 */
	SqlTreeNode getQuerySQL(QInfo qInfo,Object[] params) {
		int havingUsedParamCount = 0;
		String having = qInfo.getHaving();
		QFilter[] havingFilters = null;
		if (having != null && having.trim().length() > 0) {
			WhereQFilters wq = WhereQFilters.parseFrom(having);
			havingFilters = new QFilter[] { wq.createQFilter(params) };
			havingUsedParamCount = wq.usedParamCount();
		}
		String filters = qInfo.getFilters();
		QFilter[] whereFilters = null;
		if (filters != null && filters.trim().length() > 0) {
			Object[] whereFilterParams = params;
			if (whereFilterParams != null && whereFilterParams.length > 0 && havingUsedParamCount > 0) {
				whereFilterParams = new Object[params.length - havingUsedParamCount];
				System.arraycopy(params, havingUsedParamCount, whereFilterParams, 0, whereFilterParams.length);
			}
			whereFilters = QFilter.of(filters, whereFilterParams).toArray();
		}
		Distinctable distinctable = qInfo.isDistinct() ? WithDistinctable.get() : null;
		return getQuerySql(qInfo.getEntityName(), 
				qInfo.getSelectFields(),
				qInfo.isShouldSelectPK(), whereFilters, 
				qInfo.getGroupBys(),
				havingFilters, 
				qInfo.getOrderBys(), 
				0, qInfo.getTop(),
				distinctable
				);
	}

	/**
	 * Reads every row whose key is in ids through getByFilter, then rebuilds the result in the
	 * order of ids. Keys are compared as String.valueOf, so an Integer id 5 finds a row whose key
	 * is the Long 5. Ids with no row are dropped, and a repeated id adds the same object again.
	 */
	public DynamicObjectCollection getByIds(String fullEntityName, List<Object> ids) {
		DynamicObjectType dt = ORMConfiguration.getDataEntityType(fullEntityName, entityTypeCache);
		IDataEntityProperty pkProperty = dt.getPrimaryKey();
		QFilter filter = new QFilter(pkProperty.getName(), "in", ids);
		List<DynamicObject> list = getByFilter(fullEntityName, new QFilter[] { filter }, null, -1);
		Map<String, DynamicObject> map = new HashMap<>();
		for (DynamicObject obj : list) {
			map.put(String.valueOf(pkProperty.getValueFast(obj)), obj);
		}
		DynamicObjectCollection cc = new DynamicObjectCollection(dt, null);
		for (Object id : ids) {
			DynamicObject obj = map.get(String.valueOf(id));
			if (obj != null)
				cc.add(obj);
		}
		return cc;
	}

	/**
	 * Fetches the keys that match filters, hands them to the subclass delete, and returns how many
	 * keys were fetched, not the count that delete reports.
	 */
	public int deleteFetched(String fullEntityName, QFilter[] filters) {
		int size = 0;

		IDataEntityType dt = ORMConfiguration.getDataEntityType(fullEntityName, entityTypeCache);
		String queryEntityName = fullEntityName;
		String pkProperty = dt.getPrimaryKey().getName();
		// An entry entity is queried through its parent: for fullEntityName "bill.entry", type
		// name "entry" and key "id", the query runs on "bill" and selects "entry.id".
		if (ORMConfiguration.isEntryEntityType(dt)) {
			pkProperty = dt.getName() + "." + pkProperty;
			queryEntityName = fullEntityName.substring(0, fullEntityName.lastIndexOf('.'));
		}
		try (DataSet ds = queryDataSet("ORM", queryEntityName, pkProperty, false, filters, null, null, null, 0, -1, null);) {
			List<Object> pks = new ArrayList<>();
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				pks.add(iter.next().get(0));
				size++;
			}
			// Runs even when no key was fetched; the snapshot delete returns 0 for an empty list.
			this.delete(fullEntityName, pks);
		}
		return size;
	}

	/**
	 * A null id returns false without a query; otherwise it checks for a row whose key equals id.
	 */
	public boolean exists(String fullEntityName, Object id) {
		if (id == null) {
			return false;
		}
		DynamicObjectType dt = ORMConfiguration.getDataEntityType(fullEntityName, entityTypeCache);
		return exists(fullEntityName, new QFilter(dt.getPrimaryKey().getName(), "=", id).toArray());
	}

	public boolean exists(String fullEntityName, QFilter[] filter) {
		DynamicObjectType dt = ORMConfiguration.getDataEntityType(fullEntityName, entityTypeCache);
		String pkName = dt.getPrimaryKey().getName();
		// Only the key column and at most one row are fetched, since only whether a row exists
		// matters.
		try (DataSet ds = queryDataSet("ORM", fullEntityName, pkName, false, filter, null, null, null, 0, 1, null)) {
			return ds.iterator().hasNext();
		}
	}

	/**
	 * The data set itself has no top (-1 is passed); top is applied by DynamicObjectParser.parse,
	 * and the key is requested so the parser gets it.
	 */
	public DynamicObjectCollection query(String fullEntityName, String selectFields, QFilter[] filters, String orderBys, int top) {
		try (DataSet ds = queryDataSet("ORM", fullEntityName, selectFields, true, filters, null, null, orderBys, 0, -1, null);) {
			return new DynamicObjectParser(ds, fullEntityName, entityTypeCache).parse(top);
		}
	}

	/**
	 * Parses oql, runs it with params split as in the QInfo queryDataSet, and applies the OQL's
	 * top while turning rows into objects.
	 */
	public DynamicObjectCollection query(String oql, Object[] params) {
		QInfo qInfo = QInfo.parse(oql, true);
		try (DataSet ds = queryDataSet("ORM", qInfo, params);) {
			return new DynamicObjectParser(ds, qInfo.getEntityName(), entityTypeCache).parse(qInfo.getTop());
		}
	}
	

	/**
	 * Plain query with no grouping, having or distinct, start 0 and top -1.
	 */
	public DataSet queryDataSet(String algoKey, String fullEntityName, String selectFields, boolean shouldSelectPK, QFilter[] filters, String orderBys) {
		return queryDataSet(algoKey, fullEntityName, selectFields, shouldSelectPK, filters, null, null, orderBys, 0, -1, null);
	}

	/**
	 * The sequence reader for the entity's route fills in obj's key through autoSetPrimaryKey; the
	 * key value then held by obj is returned.
	 */
	public Object setPrimaryKey(DynamicObject obj) {
		IDataEntityType dt = obj.getDataEntityType();
		DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
		sh.getSequenceReader(dbRoute).autoSetPrimaryKey(new Object[] { obj }, dt);
		return obj.getPkValue();
	}

	/**
	 * idArray is an empty typed array that only fixes the element type of the result; the entity
	 * alias is passed to the route's reader as the table name.
	 */
	private <T> T[] genIds(T[] idArray, IDataEntityType dt,int count)
	{
		DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
		String tableName = dt.getAlias();
		return sh.getSequenceReader(dbRoute).getSequences(idArray, tableName, count);
	}

	/**
	 * Zero-length arrays used only as type tokens for genIds.
	 */
	private static final Integer[] id_type_int = new Integer[0];
	private static final Long[] id_type_long = new Long[0];

	/**
	 * Unboxes ids[0] to ids[count - 1] from genIds into a primitive array.
	 */
	public int[] genIntIds(IDataEntityType dt, int count) {
		int[] ret = new int[count];
		Integer[] ids = genIds(id_type_int, dt, count);
		for (int i = 0; i < count; i++) {
			ret[i] = ids[i];
		}
		return ret;
	}

	public long[] genLongIds(IDataEntityType dt, int count) {
		long[] ret = new long[count];
		Long[] ids = genIds(id_type_long, dt, count);
		for (int i = 0; i < count; i++) {
			ret[i] = ids[i];
		}
		return ret;
	}

	/**
	 * dt is not used; string ids come from the static SequenceReader.getStringSequence(count).
	 */
	public String[] genStringIds(IDataEntityType dt, int count) {
		return SequenceReader.getStringSequence(count);
	}
}
