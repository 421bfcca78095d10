/*
 * Declares the ORM entry point. Its static helpers create an ORMImpl and pass cache clearing, cost
 * dumping and dirty-flag changes on to ORMImpl, ORMCostStat and ORMUtil, so they need no instance.
 * The instance methods cover writes, existence checks, queries that return DynamicObject,
 * DynamicObjectCollection or DataSet, counts, ID generation and SQL tree building. Queries take an
 * entity name, a comma-separated select list such as "id,period.number" and a QFilter array, as
 * JoinTest shows. The write methods and the get lookups are deprecated, and the Javadoc points to
 * queryOne, query and queryDataSet.
 */
package kd.bos.orm;

import java.util.List;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.ORMCostStat;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;

/**
 * 关系-对象映射
 * 
 */
public interface ORM {
	// Utilities
	static ORM create() {
		// Each call returns a fresh ORMImpl; nothing here caches or reuses an instance.
		return new ORMImpl();
	}
	
	/**
	 * Goes through a static ORMImpl method, so it runs without any ORM instance.
	 */
	static void clearEntityTypeCache() {
		ORMImpl.clearEntityTypeCache();
	}
	
	/**
	 * Fetches the statistics holder with ORMCostStat.get() and asks it to dump its figures.
	 */
	static void dumpCost() {
		ORMCostStat.get().dumpStat();
	}

	/**
	 * Wraps ORMUtil.setDirty for callers that hold no ORM instance; the overload below applies the
	 * same flag to a whole collection.
	 */
	static void setDirty(DynamicObject obj, boolean dirty) {
		ORMUtil.setDirty(obj, dirty);
	}

	static void setDirty(DynamicObjectCollection collection, boolean dirty) {
		ORMUtil.setDirty(collection, dirty);
	}

	/**
	 * Returns the ORMHint that carries the JoinHinter, which picks LEFT or INNER joins per entity
	 * path, and the query-order string.
	 */
	ORMHint hint();

	// CUD
	@Deprecated
	Object insert(DynamicObject obj);

	@Deprecated
	List<Object> insert(DynamicObject[] objs);

	@Deprecated
	List<Object> insert(List<DynamicObject> objList);

	@Deprecated
	boolean update(DynamicObject obj);

	@Deprecated
	int update(DynamicObject[] objs);

	@Deprecated
	int update(List<DynamicObject> objList);

	@Deprecated
	Object save(DynamicObject obj);

	@Deprecated
	List<Object> save(DynamicObject[] objs);

	@Deprecated
	List<Object> save(List<DynamicObject> objList);

	@Deprecated
	boolean delete(DynamicObject obj);

	@Deprecated
	int delete(DynamicObject[] objs);

	@Deprecated
	int delete(List<DynamicObject> objList);

	/**
	 * These entity-name forms delete by primary key values or, in the QFilter[] overload, by
	 * filter.
	 */
	@Deprecated
	boolean delete(String entityName, Object id);

	@Deprecated
	int delete(String entityName, Object[] ids);

	@Deprecated
	int delete(String entityName, List<Object> ids);

	@Deprecated
	int delete(String entityName, QFilter[] filters);

	// Q
	boolean exists(String entityName, Object id);

	boolean exists(String entityName, QFilter[] filters);

	/**
	 * get可选使用{@link #queryOne(String, QFilter[])}
	 */
	@Deprecated
	DynamicObject getById(String entityName, Object id);

	/**
	 * 推荐使用{@link #query(String, QFilter[])}或{@link #queryDataSet(String, String, String, QFilter[])}
	 */
	@Deprecated
	DynamicObjectCollection getByIds(String entityName, List<Object> ids);

	/**
	 * get可选使用{@link #queryOne(String, QFilter[])}
	 */
	@Deprecated
	DynamicObjectCollection getByFilter(String entityName, QFilter[] filters);

	/**
	 * get可选使用{@link #queryOne(String, QFilter[])}
	 */
	@Deprecated
	DynamicObjectCollection getByFilter(String entityName, QFilter[] filters, String orderBy);

	/**
	 * get可选使用{@link #queryOne(String, QFilter[])}
	 */
	@Deprecated
	DynamicObjectCollection getByFilter(String entityName, QFilter[] filters, String orderBy, int top);

	/**
	 * A literal null as the second argument resolves to the QFilter[] overload because QFilter[]
	 * is a subtype of Object[], so cast to Object[] to reach the raw-SQL form; the same holds for
	 * the two-argument query overloads.
	 */
	DynamicObject queryOne(String sql, Object[] params);
	DynamicObject queryOne(String entityName, QFilter[] filters);
	DynamicObject queryOne(String entityName, String select, QFilter[] filters);

	/**
	 * SQL属于低级接口，尽量不使用。使用{@link #query(String, QFilter[])}替代
	 */
	DynamicObjectCollection query(String sql, Object[] params);

	DynamicObjectCollection query(String entityName, QFilter[] filters);

	DynamicObjectCollection query(String entityName, String select, QFilter[] filters);

	DynamicObjectCollection query(String entityName, String select, QFilter[] filters, String orderBy);

	DynamicObjectCollection query(String entityName, String select, QFilter[] filters, String orderBy, int top);

	/**
	 * algoKey comes first in every DataSet query; JoinTest passes an empty string.
	 */
	DataSet queryDataSet(String algoKey, String entityName, String select, QFilter[] filters);

	DataSet queryDataSet(String algoKey, String entityName, String select, QFilter[] filters, String orderBy);

	DataSet queryDataSet(String algoKey, String entityName, String select, QFilter[] filters, String orderBy, int top);
	
	default DataSet queryJoinDataSet(String algoKey, QueryJoinParameter jqp) {
		return null;
	}
	

	DataSet queryDataSet(String algoKey, String entityName, String select, QFilter[] filters, String orderBy, int top, Distinctable distinctable);

	/**
	 * Takes a start row and a row limit for paging, where the overloads above take a single top
	 * count; JoinTest passes 10 as top.
	 */
	DataSet queryDataSet(String algoKey, String entityName, String select, QFilter[] filters, String orderBy, int startRow, int rowLimit);

	DataSet queryDataSet(String algoKey, String entityName, String select, QFilter[] filters, String orderBy, int startRow, int rowLimit, Distinctable distinctable);

	DataSet queryDataSet(String algoKey, String sql, Object[] params);

	int count(String algoKey, String entityName, QFilter[] filters);

	int count(String algoKey, String entityName, String field, QFilter[] filters);

	// others
	RowMeta createRowMeta(String algoKey, String select);

	IDataEntityType getDataEntityType(String entityName);

	void setDataEntityType(String entityName, IDataEntityType entityType);

	DynamicObject newDynamicObject(String entityName);

	DynamicObject newDynamicObject(DynamicObjectType type);

	DynamicObject newDynamicObject(String entityName, Object id);
	
	void clearDirty(DynamicObject obj);
	
	void clearDirty(DynamicObjectCollection collection);
	
	/**
	 * These overloads turn a DataSet, a CachedDataSet or a row list into a
	 * DynamicObjectCollection; the ranged forms take startRow and endRow, and the row-list form
	 * takes its RowMeta as an argument.
	 */
	DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet);

	DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet, int startRow, int endRow);

	DynamicObjectCollection toPlainDynamicObjectCollection(CachedDataSet dataSet, int startRow, int endRow);

	DynamicObjectCollection toPlainDynamicObjectCollection(List<Row> rows, RowMeta rowMeta, int startRow, int endRow);
	
	Object setPrimaryKey(DynamicObject obj);

	/**
	 * IDs come in long and String forms, each keyed by entity name or IDataEntityType, and the
	 * plural variants take a count.
	 */
	long genLongId(String entityName);
	
	long genLongId(IDataEntityType type);

	long[] genLongIds(String entityName, int count);
	
	long[] genLongIds(IDataEntityType type, int count);

	String genStringId(String entityName);

	String genStringId(IDataEntityType type);

	String[] genStringIds(String entityName, int count);
	
	String[] genStringIds(IDataEntityType type, int count);
	
	/**
	 * Takes the same entity, select, filter, order and paging arguments as queryDataSet but
	 * returns an SqlTreeNode instead of rows.
	 */
	SqlTreeNode getQuerySql(String entityName, String selectFields, QFilter[] filters, String orderBy, int startRow, int rowLimit);

	SqlTreeNode getQuerySql(String entityName, String selectFields, QFilter[] filters, String orderBy, int startRow, int rowLimit, Distinctable distinctable);
	
	SqlTreeNode getQuerySql(String sqlTemplate, Object[] params);
	
	Object[] aggregate(String algoKey, String entityName, String[] selectFields, QFilter[] filters);
}
