/*
 * Maps one data entity type onto a tree of database tables and reads, saves and deletes its
 * entities through that mapping. setDataEntityType builds or fetches a DataEntityTypeMap and
 * DbMetadataDatabase that every later call uses, so it must have run (directly or through a
 * constructor taking a type) before anything else. Saving flattens entities recursively into a
 * SaveDataSet of per-table rows, passes it the primary-key snapshot of what was loaded, then
 * queues inserts, updates and deletes on OrmDBTasks; after commit a listener clears dirty flags
 * and records new snapshots. Reading builds one SELECT per table, each joined up to the root and
 * filtered by the root key condition, turns the QuickDataSet rows back into entities, attaches
 * child collection items by parent key and records the key snapshot that the next save compares
 * against. Deletes run in segments and also remove full-text index data.
 */
package kd.bos.orm.dataentity;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.IFunction;
import kd.bos.dataentity.RefObject;
import kd.bos.db.SqlParameter;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.AutoSync;
import kd.bos.dataentity.entity.DataEntityCollectionWithSnapshot;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ISupportInitialize;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISaveDataSet;
import kd.bos.dataentity.metadata.ISaveDataTable;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.RowOperateType;
import kd.bos.dataentity.metadata.database.CollectionPropertyMap;
import kd.bos.dataentity.metadata.database.ComplexPropertyMap;
import kd.bos.dataentity.metadata.database.DataEntityTypeMap;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataDatabase;
import kd.bos.dataentity.metadata.database.DbMetadataRelation;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.metadata.database.DbMetadataTableCollection;
import kd.bos.dataentity.metadata.database.SimplePropertyMap;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityTypeSelector;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.datamanager.ObjectCache;
import kd.bos.orm.datamanager.PathSelector;
import kd.bos.orm.datamanager.QuickDataSet;
import kd.bos.orm.datamanager.QuickDataTable;
import kd.bos.orm.datamanager.QuickRow;
import kd.bos.orm.datamanager.ReadWhere;
import kd.bos.orm.datamanager.RuntimePkSnapshot;
import kd.bos.orm.datamanager.RuntimePkSnapshotSet;
import kd.bos.orm.datamanager.SaveDataSet;
import kd.bos.orm.datamanager.SaveDataTable;
import kd.bos.orm.datamanager.SaveRow;
import kd.bos.orm.datamanager.SimpleColumnValuePair;
import kd.bos.orm.datamanager.SyncColumnValuePair;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.fulltext.FullTextIndex;
import kd.bos.orm.query.fulltext.FullTextIndexQuery;
import kd.bos.orm.query.fulltext.FullTextIndexWriter;

/**
 * <span lang="EN-US"> IDataManager </span>的一个实现，用于处理数据实体类的持久化读写操作。
 *
 * @see kd.bos.orm.datamanager.IDataManager
 * @see kd.bos.orm.datamanager.QuickDataSet
 */
public final class DataManagerImplement implements IDataManager {
	// 默认批量删除每次删除的条数
	private static final String batch_delete_size = "batch_delete_size";
	// 一次保存的最大数据量，默认100万
	private static final String batch_maxObjects = "orm_maxobjects";
	private static final Log log = LogFactory.getLog("DataManagerImplement");
	/**
	 * 每次删除的条数
	 */
	private int batchDeleteSize = 10000;
	/**
	 * 单次保存的最大数据量
	 */
	private int maxObjects = 1000000;

	/**
	 * Stays null after the default constructor until setDataEntityType fills it from the entity
	 * type's route key; every read, save and delete goes through this route.
	 */
	private DBRoute dbRoute = null;

	/**
	 * 缺省构造函数。
	 */
	public DataManagerImplement() {
		// The default constructor leaves the entity type, map and database unset, so
		// setDataEntityType has to be called before any read, save or delete.
		init();
	}

	/**
	 * 按照指定数据实体类类型，构造数据管理器的新实例。
	 * <p>
	 * 以后如果需要切换数据实体类类型，可以使用 {@link #setDataEntityType(IDataEntityType)} 方法。
	 * </p>
	 *
	 * @param dt
	 *            指定的数据实体类类型
	 * @see #setDataEntityType(IDataEntityType)
	 */
	public DataManagerImplement(IDataEntityType dt) {
		// Passing a null route makes setDataEntityType take the route from the entity type's own
		// route key.
		this(dt, null);
	}

	/**
	 * 按照指定数据实体类类型和数据路由，构造数据管理器的新实例。
	 * <p>
	 * 以后如果需要切换数据实体类类型，可以使用 {@link #setDataEntityType(IDataEntityType)} 方法。
	 * </p>
	 *
	 * @param dt
	 *            指定的数据实体类类型
	 * @param dbRoute
	 *            指定数据路由
	 * @see #setDataEntityType(IDataEntityType)
	 */
	public DataManagerImplement(IDataEntityType dt, DBRoute dbRoute) {
		// The route is stored before setDataEntityType runs so that a caller-supplied route is
		// kept; setDataEntityType only derives one when this field is still null, and checkDBRoute
		// dereferences it.
		this.dbRoute = dbRoute;
		setDataEntityType(dt);
		init();
	}

	/**
	 * 初始化.
	 */
	private void init() {
		// Reads both limits from JVM system properties, trimming whitespace; a value that cannot
		// be parsed is logged instead of thrown, so construction does not fail on bad settings.
		try {
			batchDeleteSize = Integer.parseInt(System.getProperty(batch_delete_size, "10000").trim());
			maxObjects = Integer.parseInt(System.getProperty(batch_maxObjects, "1000000").trim());
			// A negative setting falls back to the built-in default, e.g. -5 for batch_delete_size
			// becomes 10000.
			if (batchDeleteSize < 0) {
				batchDeleteSize = 10000;
			}
			if (maxObjects < 0) {
				maxObjects = 1000000;
			}
		} catch (Throwable e) {
			log.error(e);
		}
	}

	/**
	 * When true, executeReader returns no rows for child tables and keeps only the root table plus
	 * locale tables whose names start with the root table's name.
	 */
	@Override
	public void setSelectHeadOnly(boolean selectHeadOnly) {
		this.selectHeadOnly = selectHeadOnly;
	}

	/**
	 * 校验数据路由.
	 * dbRoute的RouteKey不能为空.
	 * 
	 * @param dt
	 *            元数据
	 */
	private void checkDBRoute(IDataEntityType dt) {
		// Precondition: dbRoute is non-null; a route key that is null, empty or only whitespace is
		// rejected with IllegalArgumentException.
		if (dbRoute.getRouteKey() == null || dbRoute.getRouteKey().trim().length() == 0) {
			throw new IllegalArgumentException("ORM: 元数据" + dt.getName() + " routeKey为空!");
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * 也可以使用 {@link #delete(Object[])} ，{@link #delete(List)}等方法。
	 * </p>
	 *
	 * @see #delete(Object[])
	 * @see #delete(List)
	 */
	@Override
	public boolean delete(Object oid) {
		// A null id becomes a null array, which delete(Object[]) rejects; the result is true when
		// the delete count is above zero.
		return delete((oid == null) ? (Object[]) null : new Object[] { oid }) > 0;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * 也可以使用 {@link #delete(Object)} ，{@link #delete(Object[])}等方法。
	 * </p>
	 *
	 * @see #delete(Object)
	 * @see #delete(Object[])
	 */
	@Override
	public int delete(List<? extends Object> oids) {
		// Delegates with the list converted to an array, so an empty list returns 0 without
		// touching the database.
		return delete(oids.toArray());
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * 也可以使用 {@link #delete(Object)} ，{@link #delete(List)}等方法。
	 * </p>
	 *
	 * @see #delete(Object)
	 * @see #delete(List)
	 */
	@Override
	public int delete(Object[] oids) {
		// Null is rejected, while an empty array returns 0 and leaves the full-text index
		// untouched.
		if (oids == null) {
			throw new IllegalArgumentException("ORM: 删除对象不能为空！");
		}
		if (oids.length == 0) {
			return 0;
		}
		int c = 0;
		// Only arrays strictly longer than batchDeleteSize are split; e.g. 25000 ids with size
		// 10000 give segments of 10000, 10000 and 5000, and the three counts are summed.
		if (oids.length > batchDeleteSize) {
			int n = oids.length;
			int size;
			for (int i = 0; i < n; i += size) {
				size = Math.min(batchDeleteSize, n - i);
				Object[] seg = new Object[size];
				System.arraycopy(oids, i, seg, 0, size);
				// Each segment is passed with the full table list of the type as well as the root
				// table.
				c += CRUDHelper.delete(dbRoute, getDatabase().getTables(), getDataEntityTypeMap().getDbTable(), seg);
			}
		} else {
			c = CRUDHelper.delete(dbRoute, getDatabase().getTables(), getDataEntityTypeMap().getDbTable(), oids);
		}
		// 删除单据成功后，同步删除全文检索索引数据
		Object[] pkIds = new Object[oids.length];
		// Elements may be DynamicObject instances or raw keys; entities are replaced by their
		// primary key so the full-text removal always receives key values.
		for (int i = 0; i < oids.length; i++) {
			pkIds[i] = oids[i] instanceof DynamicObject ? ((DynamicObject) oids[i]).getPkValue() : oids[i];
		}
		// Runs after every database segment, whatever the returned count, using the entity type
		// name as the index key.
		FullTextSync.delete(_dataEntityType.getName(), pkIds);
		return c;
	}

	// region 选择器

	/**
	 * 按属性路径获取对应的数据库表结构（{@link DbMetadataTable}）。
	 *
	 * @param path
	 *            属性路径，该路径是数据实体类的属性，以点号分隔形成的路径字符串
	 * @param table
	 *            返回的表结构对象
	 * @param errorMessage
	 *            错误消息
	 * @return 如果路径对应的是表结构，则返回true；否则将<span lang="EN-US">table</span>置为空（或设置错误消息），并返回false
	 */
	@Override
	public boolean tryGetTableMaping(String path, RefObject<DbMetadataTable> table, RefObject<String> errorMessage) {
		// Resolves the dotted path from a selector rooted at this type's map; a path that resolves
		// to something other than a table returns false.
		Object mapping = null;
		PathSelector start = new DataEntityTypeSelector(getDataEntityTypeMap());
		// TryGetMaping reports its result through a RefObject, so the local is wrapped and read
		// back afterwards.
		RefObject<Object> mappingRef = new RefObject<Object>(mapping);
		boolean found = PathSelector.TryGetMaping(start, path, mappingRef, errorMessage);
		mapping = mappingRef.argvalue;
		if (found) {
			table.argvalue = mapping instanceof DbMetadataTable ? (DbMetadataTable) mapping : null;
			if (table.argvalue == null) {
				errorMessage.argvalue = "TODO";
				return false;
			}
			return true;
		} else {
			table.argvalue = null;
			return false;
		}
	}

	/**
	 * 按属性路径获取对应的数据库列结构（{@link DbMetadataColumn}）。
	 *
	 * @param path
	 *            属性路径，该路径是数据实体类的属性，以点号分隔形成的路径字符串
	 * @param column
	 *            返回的列结构对象
	 * @param errorMessage
	 *            错误消息
	 * @return 如果路径对应的是列结构，则返回true；否则将<span lang="EN-US">column</span>置为空（或设置错误消息），并返回false
	 */
	@Override
	public boolean tryGetColumnMaping(String path, RefObject<DbMetadataColumn> column,
			RefObject<String> errorMessage) {
		// Same resolution as tryGetTableMaping, but succeeds only when the path ends at a column
		// mapping.
		Object mapping = null;
		PathSelector start = new DataEntityTypeSelector(getDataEntityTypeMap());
		RefObject<Object> mappingRef = new RefObject<Object>(mapping);
		boolean found = PathSelector.TryGetMaping(start, path, mappingRef, errorMessage);
		mapping = mappingRef.argvalue;
		if (found) {
			column.argvalue = mapping instanceof DbMetadataColumn ? (DbMetadataColumn) mapping : null;
			if (column.argvalue == null) {
				errorMessage.argvalue = "TODO";
				return false;
			}
			return true;
		} else {
			column.argvalue = null;
			return false;
		}
	}

	// endregion

	// region 新建，插入历史数据
	/**
	 * {@inheritDoc}
	 * <p>
	 * 也可以使用 {@link #save(Object[])} 方法。
	 * </p>
	 *
	 * @see #save(Object[])
	 */
	@Override
	public void save(final Object dataEntity) {
		// Wraps the entity in a one-element array so all saving goes through the batch path.
		save(new Object[] { dataEntity });
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * 也可以使用 {@link #save(Object)} 方法。
	 * </p>
	 *
	 * @see #save(Object)
	 */
	@Override
	public void save(final Object[] dataEntities) {
		// A null array fails here, before any transaction handle is opened.
		if (dataEntities == null) {
			throw new IllegalArgumentException("dataEntities");
		}
		// The limit is checked against the whole array, e.g. with the default 1000000 a call with
		// 1000001 entities fails before any row is written.
		if (dataEntities.length > maxObjects) {
			throw new OrmException("DataManagerImplement.save",
					String.format("单次保存的数据量超过系统参数'orm_maxobjects'定义的最大限制，限制数量%s", maxObjects));
		}
		// The handle name is the entity type's extend name plus ".save", and try-with-resources
		// closes the handle on every exit.
		try (TXHandle h = TX.required(getDataEntityType().getExtendName() + ".save")) {
			try {
				// Registered before any rows are written, so dirty flags and snapshots are only
				// refreshed through onCommitted; if the work fails the entities keep their dirty
				// state and can be saved again.
				TX.addCommitListener(new CommitListener() {
					@Override
					public void onCommitted() {
						commitSnapData(dataEntities);
					}
				});
				// Splits the entities into batches of DataManagerUtils.getBatchSize and runs
				// SavePrivate on each; trailing null entries are dropped by AutoBatchExecute.
				AutoBatchExecute(dataEntities, new IFunction<Object[], Object[]>() {
					public Object[] apply(Object[] idsPart) {
						return SavePrivate(idsPart);
					}
				});
			} catch (Throwable ex) {
				// The handle is marked for rollback before the exception leaves, so a caller that
				// catches it cannot let the partial writes be committed.
				h.markRollback(); // rollback immediately.
				if (ex instanceof KDException) {
					throw (KDException) ex;
				} else if (ex instanceof OrmException) {
					throw (OrmException) ex;
				} else if (ex instanceof SQLException) {
					// SQLException is wrapped in a KDException with the SQL error code, and the
					// message carries the exception text and its SQL state.
					throw new KDException(ex, BosErrorCode.sQL, new Object[] { String.format("Error:%s. sql:%s",
							ex.getMessage(), ((SQLException) ex).getSQLState()) });
				} else {
					throw ex;
				}
			}
		}
	}

	/**
	 * [私有成员] 保存一批实体.
	 *
	 * @param dataEntities
	 *            需要保存的实体
	 * @return 空数组
	 */
	private Object[] SavePrivate(final Object[] dataEntities) {
		// Must be given a non-null array; an empty one returns at once without checking full-text
		// settings.
		if (dataEntities == null) {
			throw new IllegalArgumentException("ORM: 保存对象不能为空！");
		}
		if (dataEntities.length == 0) {
			return EmptyObjectArray;
		}
		// The full-text index is prepared before the data set is built because
		// EntitiesToDataSetForSimpleProperty reads isNewFullIndex to decide whether to write every
		// full-index property; the entity type bos_entityinfo is excluded.
		if (!"bos_entityinfo".equalsIgnoreCase(_dataEntityType.getName())
				&& !_dataEntityType.getFullIndexFields().isEmpty()) {
			// 创建或更新全文索引
			createFullIndexs();
		}
		// A fresh SaveDataSet per batch; AddNewSaveTable puts the root table first, and child
		// tables follow in recursion order.
		SaveDataSet dataSet = new SaveDataSet();
		// The snapshot holds the keys known from the last load or save, and it must be taken
		// before flattening so analyseRows can compare against it.
		PkSnapshotSet snapshotSet = EntitiesToSnapshot(dataEntities, getDatabase(), getDataEntityTypeMap());
		EntitiesToDataSet(AddNewSaveTable(dataEntities, null, getDataEntityTypeMap(), dataSet), dataEntities, dataSet,
				getDataEntityTypeMap(), false);
		// After this call SaveDataSet acts on each row's operate type and on each table's delete
		// rows.
		dataSet.analyseRows(snapshotSet);
		SaveDataSet(dataSet);
		if (!"bos_entityinfo".equalsIgnoreCase(_dataEntityType.getName())
				&& !_dataEntityType.getFullIndexFields().isEmpty()) {
			// 同步保存全文索引数据
			FullTextSync.saveFullIndexs(dataSet, _dataEntityType, isNewFullIndex);
		}
		// The empty result means AutoBatchExecute gathers no values from saving.
		return EmptyObjectArray;
	}

	/**
	 * Asks the full-text index for the fields it already covers and compares them with the type's
	 * configured full-index fields. When some are missing it saves the index with the union of old
	 * and new fields, e.g. existing a,b and configured b,c give a rewrite over a, b and c; only on
	 * success are the new fields created and isNewFullIndex set. When nothing is missing the flag
	 * keeps its previous value.
	 */
	private void createFullIndexs() {
		// 校验是否创建单据全文索引,如果已经创建了全文索引,不进行其他操作;如果没有创建全文索引,创建全文索引字段,创建全文索引
		FullTextIndexQuery fullTextIndexQuery = new FullTextIndexQuery();
		// 验证表是否已经存在全文索引
		List<String> fieldList = fullTextIndexQuery.getFullTextIndexes(_dataEntityType.getName());

		// 获取需要创建全文索引的字段
		Set<String> fieldsToCreateSet = new HashSet<>();
		// Fields already present are skipped, so the set holds only fields the index does not yet
		// cover.
		for (String fullIndexField : _dataEntityType.getFullIndexFields()) {
			if (!fieldList.contains(fullIndexField)) {
				fieldsToCreateSet.add(fullIndexField);
			}
		}

		if (!fieldsToCreateSet.isEmpty()) {
			// 创建或更新全文索引
			FullTextIndexWriter fullTextIndexWriter = new FullTextIndexWriter();
			StringBuilder errorMessage = new StringBuilder();
			Set<String> fieldToCreateOrUpdate = new HashSet<>();
			// The index definition is written as a whole, so existing fields are included again
			// alongside the new ones; the HashSet gives no fixed field order in the joined string.
			fieldToCreateOrUpdate.addAll(fieldList);
			fieldToCreateOrUpdate.addAll(fieldsToCreateSet);
			FullTextIndex fullTextIndex = new FullTextIndex(_dataEntityType.getName(),
					String.join(",", fieldToCreateOrUpdate));
			if (fullTextIndexWriter.saveFullTextIndex(fullTextIndex, errorMessage)) {
				FullTextSync.createFullIndexFields(fieldsToCreateSet, _dataEntityType);
				// Set only after the index was saved successfully; a failed save leaves the flag
				// unchanged.
				isNewFullIndex = true;
			}
		}
	}

	/**
	 * Once set to true it stays true for the life of this manager, so every later save also writes
	 * all full-index properties of each row.
	 */
	private boolean isNewFullIndex;

	/**
	 * (<b>仅框架内部使用</b>) 事务提交成功后，清除脏标记并将快照设置为当前保存的值。
	 *
	 * @param dataEntities
	 *            已保存的实体
	 */
	@Override
	public void commitSnapData(Object[] dataEntities) {
		// Called from the commit listener in save with the original array; null is ignored.
		if (dataEntities == null) {
			return;
		}

		// The data set is rebuilt with includeDefaultValue true and must be built before
		// ClearEntityDirty, because the flattening reads the dirty state and the from-database
		// flag that ClearEntityDirty changes.
		SaveDataSet dataSet = new SaveDataSet();
		PkSnapshotSet snapshotSet = EntitiesToSnapshot(dataEntities, getDatabase(), getDataEntityTypeMap());
		// 这里采用includeDefaultValue =
		// true的逻辑，是为了在保存成功后，将所有非被动关联的属性，都作为快照记录状态
		EntitiesToDataSet(AddNewSaveTable(dataEntities, null, getDataEntityTypeMap(), dataSet), dataEntities, dataSet,
				getDataEntityTypeMap(), true);
		dataSet.analyseRows(snapshotSet);
		// 在保存成功后，清除实体的脏标记，并更新快照
		ClearEntityDirty(dataEntities, getDataEntityTypeMap());
		// Relies on the rebuilt data set keeping the root table first and its rows in the same
		// order as dataEntities.
		SetEntitySnapshotSave(dataEntities, dataSet);
	}

	/**
	 * Combines the key snapshots of all given entities into one set holding one snapshot per
	 * database table, in the order of database.getTables().
	 */
	private PkSnapshotSet EntitiesToSnapshot(Object[] dataEntities, DbMetadataDatabase database,
			DataEntityTypeMap dataEntityTypeMap) {
		IDataEntityType dt = dataEntityTypeMap.getDataEntityType();
		// 普通的单个保存，直接走实体自己实现的方式
		if (dataEntities.length == 1) {
			// A single entity uses its own snapshot as returned by the type, which may be null for
			// a new entity; the query-object check below runs only on the batch path.
			return dt.getPkSnapshot(dataEntities[0]);
		}
		// 批量模式保存的实体
		int tableCount = database.getTables().size();
		// The runtime set pairs each table's PkSnapshot with a list that collects keys; Tables[i]
		// lines up with database table i.
		RuntimePkSnapshotSet newRuntimeSet = new RuntimePkSnapshotSet();
		newRuntimeSet.PkSnapshotSet = new PkSnapshotSet();
		newRuntimeSet.Tables = new RuntimePkSnapshot[tableCount];
		RuntimePkSnapshotSet runtimeSet = newRuntimeSet;
		PkSnapshotSet snapshotSetTemp = null;

		for (int i = 0; i < tableCount; i++) {
			PkSnapshot newPkSnap = new PkSnapshot();
			newPkSnap.TableName = database.getTables().get(i).getName();
			PkSnapshot pkSnap = newPkSnap;
			runtimeSet.PkSnapshotSet.Snapshots.add(pkSnap);
			runtimeSet.Tables[i] = new RuntimePkSnapshot(pkSnap);
		}

		// Entities without a snapshot add nothing, so only keys that were loaded or saved before
		// end up in the combined set.
		for (int rowIndex = 0; rowIndex < dataEntities.length; rowIndex++) {
			Object dataentity = dataEntities[rowIndex];
			// 如果有快照，则遍历快照保存主键ID
			snapshotSetTemp = dt.getPkSnapshot(dataentity);
			if (snapshotSetTemp != null) {
				// An entity that has a snapshot but is a query object cannot be saved and aborts
				// the whole batch.
				if (dt.isQueryObj(dataentity)) {
					throw new OrmException("DataManagerImplement.save",
							String.format("传入的对象为查询对象，不支持保存操作!"));
				}
				for (PkSnapshot item : snapshotSetTemp.Snapshots) {
					if (item.Oids == null) {
						continue;
					}
					// Snapshots are matched to slots by table name, so a snapshot naming a table
					// outside this database throws from FindIndexOfDatabase.
					int index = FindIndexOfDatabase(database, item.TableName);
					for (Object id : item.Oids) {
						runtimeSet.Tables[index].Oids.add(id);
					}
				}
			}
		}
		// complete is called so the collected key lists are carried into the returned
		// PkSnapshotSet.
		runtimeSet.complete();
		return runtimeSet.PkSnapshotSet;
	}

	// 从表结构的排序中获取指定表名的索引
	private int FindIndexOfDatabase(DbMetadataDatabase database, String tableName) {
		// Linear search by exact, case-sensitive name; the table position is the slot index used
		// in the runtime snapshot.
		DbMetadataTableCollection tables = database.getTables();
		for (int i = 0; i < tables.size(); i++) {
			if (tables.get(i).getName().equals(tableName)) {
				return i;
			}
		}
		throw new ORMDesignException("??????",
				MessageFormat.format(ResManager.loadKDString("ORM引擎保存实体时,从表结构[{0}]中查找表[{1}]失败，表[{1}]不存在！",
						"002032030001570", SubSystemType.BOS, new Object[0]), database.getName(), tableName));
	}

	/**
	 * 为指定的<span lang="EN-US"> dataEntities</span>新建存储表<span
	 * lang="EN-US">SaveTable</span>，并添加到<span lang="EN-US">dataSet</span>中， 最后，返回新建的<span
	 * lang="EN-US">SaveTable</span>。
	 *
	 * @param dataEntities
	 *            指定的数据实体（简单实体）集合
	 * @param dataSet
	 *            目标存储<span lang="EN-US">Table</span>集合
	 * @return 新建的<span lang="EN-US">SaveTable</span>
	 */
	private SaveDataTable AddNewSaveTable(Object[] dataEntities, IColumnValuePair[] parentOids,
			DataEntityTypeMap dataEntityTypeMap, SaveDataSet dataSet) {
		// Creates one SaveRow per entity at the same index; later steps rely on row i belonging to
		// entity i, including when entity i is null.
		DbMetadataTable tableSchema = dataEntityTypeMap.getDbTable();
		DbMetadataColumn pkColumn = tableSchema.getPrimaryKey();
		SimplePropertyMap versionMap = dataEntityTypeMap.getVersionProperty();

		SaveDataTable result = new SaveDataTable(tableSchema, dataEntities.length);
		ISimpleProperty pk = dataEntityTypeMap.getDataEntityType().getPrimaryKey();
		// 设置主键与数组的对应关系
		ISaveMetaRow[] rows = result.getSaveRows();
		for (int i = 0; i < dataEntities.length; i++) {
			SaveRow newRow = new SaveRow();
			if (pk != null) {
				// The key pair is bound to the entity, not to a value copied now; types without a
				// primary key get rows without an oid.
				newRow.setOid(new SyncColumnValuePair(pkColumn, pk, dataEntities[i]));
			}
			rows[i] = newRow;
		}
		// 多语言表：为每行设置语言列的值
		if (tableSchema.getFullIndexProperties().size() > 0 && tableSchema.isLocale()) {
			// Locale rows are filled only when the table is a locale table and also has full-index
			// properties; the value comes from the property named localeid.
			IDataEntityProperty localeProp = dataEntityTypeMap.getDataEntityType().getProperties().get("localeid");
			for (int i = 0; i < dataEntities.length; i++) {
				rows[i].setLocale(new SimpleColumnValuePair(tableSchema.getLocaleColumn(),
						localeProp.getValueFast(dataEntities[i])));
			}
		}
		// When the type maps a version property, each row carries a version pair bound to its
		// entity, which SaveDataSet passes to update.
		if (versionMap != null) {
			DbMetadataColumn versionColumn = versionMap.getDbColumn();
			ISimpleProperty versionProperty = versionMap.getDataEntityProperty();
			for (int i = 0; i < dataEntities.length; i++) {
				rows[i].setVersion(new SyncColumnValuePair(versionColumn, versionProperty, dataEntities[i]));
			}
		}
		// parentOids, when given, must be at least as long as dataEntities and aligned with it;
		// collection tables receive their parent keys this way.
		if (parentOids != null) {
			for (int i = 0; i < dataEntities.length; i++) {
				rows[i].setParentOid(parentOids[i]);
			}
		}
		// The table is appended to the shared data set, which fixes its position relative to the
		// tables added by the recursion.
		dataSet.getTables().add(result);

		return result;
	}

	/**
	 * <span lang="EN-US">DataEntitySet</span>的简单实体写入<span
	 * lang="EN-US">SaveTable</span>。
	 *
	 * @param dataEntities
	 *            指定并需要写入<span lang="EN-US"> table </span>的实体数组
	 * @param dataSet
	 *            数据集对象
	 * @param includeDefaultValue
	 *            是否包括默认值
	 */
	private void EntitiesToDataSet(SaveDataTable table, Object[] dataEntities, SaveDataSet dataSet,
			DataEntityTypeMap dataEntityTypeMap, boolean includeDefaultValue) {
		// 复杂类型处理：复杂类型子表遍历
		for (ComplexPropertyMap cpxMap : dataEntityTypeMap.getComplexProperties()) {
			// Complex properties come first: their values are gathered into an array aligned with
			// the parents, with null slots for null parents or null values, and each gets its own
			// table.
			Object[] newDataEntities = new Object[dataEntities.length];
			IComplexProperty cpx = cpxMap.getDataEntityProperty();
			for (int i = 0; i < dataEntities.length; i++) {
				Object dataEntity = dataEntities[i];
				if (dataEntity == null) {
					continue;
				}
				newDataEntities[i] = cpx.getValueFast(dataEntity);
				// 将复杂类型对象的主键写入父对象的引用ID属性
				if (newDataEntities[i] != null && cpxMap.getRefIdProperty() != null) {
					// The complex object's primary key is copied into the parent's reference id
					// property before EntitiesToDataSetForSimpleProperty reads simple values,
					// which is why simple fields are handled after complex ones.
					cpxMap.getRefIdProperty().setValueFast(dataEntity,
							cpx.getComplexType().getPrimaryKey().getValueFast(newDataEntities[i]));
				}
			}
			// The complex table is recursed into, so nested complex and collection properties are
			// flattened into the same data set.
			SaveDataTable newTable = AddNewSaveTable(newDataEntities, null, cpxMap.getComplexPropertyTypeMap(),
					dataSet);
			EntitiesToDataSet(newTable, newDataEntities, dataSet, cpxMap.getComplexPropertyTypeMap(),
					includeDefaultValue);
		}
		// 简单字段处理：简单类型子表遍历（这里必须在复杂字段的处理之后）
		EntitiesToDataSetForSimpleProperty(table, dataEntities, dataSet, dataEntityTypeMap, includeDefaultValue);
		// 集合字段处理：集合字段子表遍历
		for (CollectionPropertyMap colpMap : dataEntityTypeMap.getCollectionProperties()) {
			// Items of every parent's collection are flattened into one list for a single child
			// table, with a parallel list of parent keys.
			List<Object> newEntitiesList = new ArrayList<Object>();
			ArrayList<IColumnValuePair> parentOidList = new ArrayList<IColumnValuePair>();
			ICollectionProperty colp = colpMap.getDataEntityProperty();
			for (int i = 0; i < dataEntities.length; i++) {
				Object dataEntity = dataEntities[i];
				if (dataEntity == null) {
					continue;
				}
				// The parent key comes from the save row at the same index, which AddNewSaveTable
				// created for this entity.
				IColumnValuePair oid = table.getSaveRows()[i].getOid();
				List list = (List) colp.getValueFast(dataEntity);
				if (list != null) {
					newEntitiesList.addAll(list);
					// 这里需要按照实际数据行数，添加正确的ID对应关系
					for (Object obj : list) {
						// The parent key is repeated once per item, e.g. parent A with two items
						// and parent B with three give five rows with parent keys A, A, B, B, B.
						parentOidList.add(oid);
					}
				}
			}
			// The child table gets rows aligned with the flattened items, each carrying its parent
			// key pair.
			SaveDataTable newTable = AddNewSaveTable(newEntitiesList.toArray(),
					parentOidList.toArray(new IColumnValuePair[0]), colpMap.getCollectionItemPropertyTypeMap(), dataSet);
			EntitiesToDataSet(newTable, newEntitiesList.toArray(), dataSet, colpMap.getCollectionItemPropertyTypeMap(),
					includeDefaultValue);
		}
	}

	/**
	 * 将<span lang="EN-US"> DataEntitySet </span>中简单字段取出的值写入<span
	 * lang="EN-US">SaveTable</span>的当前行。
	 *
	 * @param dataEntities
	 *            指定并需要写入<span lang="EN-US"> table </span>的实体数组
	 * @param includeDefaultValue
	 *            是否包括默认值
	 */
	private void EntitiesToDataSetForSimpleProperty(SaveDataTable table, Object[] dataEntities,
			SaveDataSet dataSet, DataEntityTypeMap dataEntityTypeMap, boolean includeDefaultValue) {
		// Builds the dirty value list of each row from the entity's dirty properties and, when
		// needed, the output values for auto-sync columns.
		IDataEntityType dtType = dataEntityTypeMap.getDataEntityType();
		ArrayList<Tuple<DbMetadataColumn, ISimpleProperty>> outputList = GetOutputList(dataEntityTypeMap);
		// All full-index properties are forced into the row only after this manager has created
		// new index fields and only for tables that have full-index properties.
		boolean baddFullIndexProperty = false;
		if (table.getSchema().getFullIndexProperties().size() > 0 && isNewFullIndex) {
			baddFullIndexProperty = true;
		}
		// Null entities keep an empty row in the table since their index slot is skipped.
		for (int i = 0; i < dataEntities.length; i++) {
			Object dataEntity = dataEntities[i];
			if (dataEntity == null) {
				continue;
			}
			boolean hasDirtyProperty = false;
			List<IColumnValuePair> dirtyValues = table.getSaveRows()[i].getDirtyValues();
			// 如果实体是DynamicObject并且不是从数据库里读取出来的，那么就按照includeDefaultValue = true的逻辑来处理
			boolean includehasDefault = includeDefaultValue;
			DynamicObject obj = dataEntity instanceof DynamicObject ? (DynamicObject) dataEntity : null;
			// A DynamicObject that was not read from the database is treated as new, so its
			// default values are written as well.
			if (obj != null && !obj.getDataEntityState().getFromDatabase()) {
				includehasDefault = true;
			}
			// The dirty properties are collected per entity; lowercased names go into pset so
			// later checks ignore case.
			List<IDataEntityProperty> listProperty = dtType.getDirtyProperties(dataEntity, includehasDefault);
			// 记录脏属性名称（小写）
			Set<String> pset = new HashSet<String>();
			for (IDataEntityProperty dp : listProperty) {
				pset.add(dp.getName().toLowerCase());
			}
			// Full-index properties not already dirty are appended so that a newly created index
			// gets values for every row that is saved.
			if (baddFullIndexProperty) {
				for (Map.Entry<String, ISimpleProperty> fp : table.getSchema().getFullIndexProperties().entrySet()) {
					if (!pset.contains(fp.getValue().getName().toLowerCase())) {
						listProperty.add(fp.getValue());
						pset.add(fp.getKey());
					}
				}
			}
			// Properties ignored for the database are skipped, except a passive complex property
			// whose key can be written into a sibling id property.
			for (IDataEntityProperty dp : listProperty) {
				boolean ignore = ORMUtil.isDbIgnore(dp);
				if (ignore && dp instanceof IComplexProperty) {
					// 复杂类型的被动关联字段：如果存在未处理的外键属性（属性名_id），则将复杂类型的主键值写入该外键属性
					String refId = dp.getName().toLowerCase() + "_id";
					if (!pset.contains(refId) && dtType.getProperties().containsKey(refId)) {
						pset.add(refId);
						ignore = false;
						// 取复杂类型对象的主键值
						Object value = dp.getValue(dataEntity);
						if (value instanceof DynamicObject) {
							value = ((DynamicObject) value).getPkValue();
						}
						// From here on dp is the id property, so the normal mapping steps below
						// run on it.
						dp = dtType.getProperties().get(refId);
						dp.setValueFast(dataEntity, value);
					}
				}
				if (ignore) {
					continue;
				}
				// Properties with no map at this ordinal belong to no column of this table and do
				// not make the row count as dirty.
				int ordinal = dp.getOrdinal();
				Object propertyMap = dataEntityTypeMap.GetPropertyMapByOrdinal(ordinal);
				if (propertyMap != null) {
					hasDirtyProperty = true;
					// A simple property becomes one column/value pair in the row's dirty values,
					// read from the entity now.
					if (dp instanceof ISimpleProperty) {
						DbMetadataColumn dbColumn = ((SimplePropertyMap) propertyMap).getDbColumn();
						SimpleColumnValuePair dirtyValue = new SimpleColumnValuePair(dbColumn,
								dp.getValueFast(dataEntity));
						dirtyValues.add(dirtyValue);
					} else if (dp instanceof IComplexProperty) {
						// A writable complex value that is not null is marked dirty on its own
						// type so that its table row is written.
						Object cpxEntity = dp.getValueFast(dataEntity);
						ComplexPropertyMap cpxMap = (ComplexPropertyMap) propertyMap;
						if (!cpxMap.getDataEntityProperty().getReadOnly()) {
							Boolean isNull;
							if (cpxEntity != null) {
								isNull = false;
								cpxMap.getComplexPropertyTypeMap().getDataEntityType().setDirty(cpxEntity, true);
							} else {
								isNull = true;
							}
						}
					}
				}
			}
			// Output pairs are added only to rows that had at least one mapped dirty property, one
			// pair per column whose AutoSync is not Never.
			if (hasDirtyProperty && outputList.size() > 0) {
				List<IColumnValuePair> list = new ArrayList<IColumnValuePair>(outputList.size());
				table.getSaveRows()[i].setOutputValues(list);
				for (Tuple<DbMetadataColumn, ISimpleProperty> outputItem : outputList) {
					list.add(new SyncColumnValuePair(outputItem.item1, outputItem.item2, dataEntity));
				}
			}
		}
	}

	/**
	 * 获取 <span lang="EN-US"> Insert </span>新建数据后, 需要同步到记录中的字段属性.
	 *
	 * @param dataEntityTypeMap
	 *            <span lang="EN-US"> DataEntityTypeMap </span>示例.
	 * @return 同步属性集合
	 */
	private ArrayList<Tuple<DbMetadataColumn, ISimpleProperty>> GetOutputList(DataEntityTypeMap dataEntityTypeMap) {
		// Built once per EntitiesToDataSetForSimpleProperty call from the simple property maps,
		// keeping their order.
		ArrayList<Tuple<DbMetadataColumn, ISimpleProperty>> outputList = new ArrayList<Tuple<DbMetadataColumn, ISimpleProperty>>(
				dataEntityTypeMap.getSimpleProperties().size());
		for (SimplePropertyMap dp : dataEntityTypeMap.getSimpleProperties()) {
			if (dp.getDbColumn().getAutoSync() != AutoSync.Never) {
				outputList.add(
						Tuple.<DbMetadataColumn, ISimpleProperty>create(dp.getDbColumn(), dp.getDataEntityProperty()));
			}
		}
		return outputList;
	}

	/**
	 * Shared empty array passed for rows that have no output values.
	 */
	private static final IColumnValuePair[] EmptyColumnValuePairArray = new IColumnValuePair[0];

	/**
	 * 将<span lang="EN-US"> SaveDataSet </span>中所有表的插入、更新及删除行提交到数据库。
	 *
	 * @param dataSet
	 *            待保存的数据集
	 */
	private void SaveDataSet(SaveDataSet dataSet) {
		// Every table's work is queued on one OrmDBTasks object for this route and committed once
		// at the end.
		OrmDBTasks tasks = new OrmDBTasks(true, dbRoute);
		for (ISaveDataTable table : dataSet.getTables()) {
			ISaveMetaRow saveRow;
			if (table.getSaveRows() != null) {
				for (int i = 0; i < table.getSaveRows().length; ++i) {
					saveRow = table.getSaveRows()[i];
					// Insert rows pass their dirty values, output values and key pair; rows with
					// any other operate type besides Update are skipped.
					if (saveRow.getOperate() == RowOperateType.Insert) {
						tasks.insert(table.getSchema(), saveRow.getDirtyValues().toArray(new IColumnValuePair[0]),
								saveRow.getOutputValues() == null ? EmptyColumnValuePairArray
										: saveRow.getOutputValues().toArray(new IColumnValuePair[0]),
								saveRow.getOid());
					} else if (saveRow.getOperate() == RowOperateType.Update) {
						// Update rows pass their dirty values, their key pair and the version pair
						// set in AddNewSaveTable.
						tasks.update(table.getSchema(), saveRow.getDirtyValues().toArray(new IColumnValuePair[0]),
								saveRow.getOid(), saveRow.getVersion());
					}
				}
			}
			// Delete rows are reduced to their key values and handed over as one delete per table.
			if (table.getDeleteRows() != null) {
				Object[] oids = new Object[table.getDeleteRows().length];
				for (int i = 0; i < table.getDeleteRows().length; i++) {
					oids[i] = table.getDeleteRows()[i].getOid().getValue();
				}
				tasks.delete(table.getSchema(), oids, null);
			}
		}
		// Runs after all tables in the data set have been queued.
		tasks.commitDbTask();
	}

	/**
	 * 保存一个<span lang="EN-US"> SaveDataSet </span>到<span lang="EN-US">
	 * DataEntitySet</span>的每个实体的内置快照中。
	 * <p>
	 * 要求保存的所有<span lang="EN-US"> Entity</span>必须是同一个数据实体类的，并且与对应<span lang="EN-US"> Table</span>的<span
	 * lang="EN-US">Row</span>相对应。
	 * </p>
	 * <p>
	 * 使用要注意，一般只在<span lang="EN-US">
	 * entities</span>经过<span lang="EN-US">dataSet</span>的同步操作后，（如主键值，时间戳等已经有了值的情况下）才需要调用本方法。
	 * </p>
	 *
	 * @param entities
	 *            要保存的实体集合
	 * @param dataSet
	 *            <span lang="EN-US">SaveDataSet</span>实例对象
	 */
	private void SetEntitySnapshotSave(Object[] entities, ISaveDataSet dataSet) {
		// Precondition: entities line up with the root table's save rows, and the root table is
		// the first table in the data set.
		if (entities.length == 0) {
			return;
		} else if (entities.length == 1) {
			// One entity owns every row in every table, so each table's keys are taken directly;
			// types without a primary key get no snapshot.
			IDataEntityType dt = getDataEntityTypeMap().getDataEntityType();
			if (dt.getPrimaryKey() != null) {
				PkSnapshotSet pkSnapshotSet = new PkSnapshotSet(dataSet.getTables().size());
				List<PkSnapshot> lstPksnapshot = pkSnapshotSet.Snapshots;
				Object[] oids = null;

				SaveDataTable table;
				for (ISaveDataTable itable : dataSet.getTables()) {
					table = (SaveDataTable) itable;
					// A table with no rows gets a snapshot with null Oids rather than an empty
					// array.
					if (table.getSaveRows().length > 0) {
						oids = new Object[table.getSaveRows().length];
						for (int i = 0; i < table.getSaveRows().length; i++) {
							oids[i] = table.getSaveRows()[i].getOid().getValue();
						}
					} else {
						oids = null;
					}
					PkSnapshot newPkSnap = new PkSnapshot();
					newPkSnap.TableName = table.getSchema().getName();
					newPkSnap.Oids = oids;
					PkSnapshot pkSnap = newPkSnap;
					lstPksnapshot.add(pkSnap);
				}
				// The snapshot replaces the entity's previous one and becomes the base for the
				// next save.
				dt.setPkSnapshot(entities[0], pkSnapshotSet);
			}
		} else {
			IDataEntityType dt = getDataEntityTypeMap().getDataEntityType();
			if (dt.getPrimaryKey() != null) {
				// With several entities each root row gets its own runtime set, and child keys are
				// routed to it through parent keys.
				String rootTableName = getDataEntityTypeMap().getDbTable().getName();
				ISaveDataTable table = dataSet.getTables().get(rootTableName);
				ISaveMetaRow[] rows = table.getSaveRows();

				PkSnapshot pkSnap = null;
				// runtimeSets[i] belongs to root row i and thus to entities[i].
				RuntimePkSnapshotSet[] runtimeSets = new RuntimePkSnapshotSet[rows.length];
				int tableCount = dataSet.getTables().size();

				HashMap<Object, RuntimePkSnapshotSet> dict = new HashMap<Object, RuntimePkSnapshotSet>();
				// Each set has one snapshot per data set table, in data set order, and the root
				// key goes into slot 0.
				for (int rowIndex = 0; rowIndex < rows.length; rowIndex++) {
					RuntimePkSnapshotSet runtimeSet = new RuntimePkSnapshotSet();
					runtimeSet.PkSnapshotSet = new PkSnapshotSet();
					runtimeSet.Tables = new RuntimePkSnapshot[tableCount];
					for (int j = 0; j < tableCount; j++) {
						PkSnapshot newPkSnap = new PkSnapshot();
						newPkSnap.TableName = dataSet.getTables().get(j).getSchema().getName();
						pkSnap = newPkSnap;
						runtimeSet.PkSnapshotSet.Snapshots.add(pkSnap);
						// 通过数组将pkSnap的对象自动回填
						runtimeSet.Tables[j] = new RuntimePkSnapshot(pkSnap);
					}
					// The root key maps to its set so child rows can find their owner by parent
					// key.
					Object pkOid = rows[rowIndex].getOid().getValue();
					runtimeSet.Tables[0].Oids.add(pkOid);
					dict.put(pkOid, runtimeSet);
					runtimeSets[rowIndex] = runtimeSet;
				}
				// Each child table of the root is walked recursively, including grandchildren.
				for (DbMetadataTable childTable : table.getSchema().getChildTables()) {
					SetEntitySnapshotSaveEx(dataSet, dataSet.getTables().get(childTable.getName()), dict);
				}
				for (int rowIndex = 0; rowIndex < rows.length; rowIndex++) {
					RuntimePkSnapshotSet runtimeSet = runtimeSets[rowIndex];
					for (int j = 0; j < tableCount; j++) {
						// The collected key lists are copied into the snapshots as arrays before
						// they are attached.
						runtimeSet.Tables[j].Snapshot.Oids = runtimeSet.Tables[j].Oids.toArray();
					}
					dt.setPkSnapshot(entities[rowIndex], runtimeSets[rowIndex].PkSnapshotSet);
				}
			}
		}

	}

	// 子表处理方法
	private void SetEntitySnapshotSaveEx(ISaveDataSet dataSet, ISaveDataTable currentTable,
			HashMap<Object, RuntimePkSnapshotSet> pkDict) {
		// The slot for this table is found by identity in the data set, so it matches the slot
		// layout built by the caller.
		int tableIndex = FindIndexSave(dataSet, currentTable);
		HashMap<Object, RuntimePkSnapshotSet> newPkDict = new HashMap<Object, RuntimePkSnapshotSet>(
				currentTable.getSaveRows().length);

		// Each row's parent key selects the owning set; the row's own key is then added to this
		// table's slot and mapped for the next level. Example: root 1 with child rows 11 and 12
		// and grandchild 111 under 11 ends with keys 11 and 12 in the child slot and 111 in the
		// grandchild slot of root 1's set. Precondition: every parent key is present in pkDict.
		for (ISaveMetaRow row : currentTable.getSaveRows()) {
			Object parentOid = row.getParentOid().getValue();
			Object pkOid = row.getOid().getValue();
			RuntimePkSnapshotSet snapshotSet = pkDict.get(parentOid);
			snapshotSet.Tables[tableIndex].Oids.add(pkOid);
			newPkDict.put(pkOid, snapshotSet);
		}

		// Grandchild tables are resolved against the keys of this table, not the root.
		for (DbMetadataTable childTable : currentTable.getSchema().getChildTables()) {
			SetEntitySnapshotSaveEx(dataSet, dataSet.getTables().get(childTable.getName()), newPkDict);
		}
	}

	// 获取指定表在数据集中的索引
	private int FindIndexSave(ISaveDataSet dataSet, ISaveDataTable currentTable) {
		// Compares by reference, so only the exact table object taken from this data set is found.
		for (int i = 0; i < dataSet.getTables().size(); i++) {
			if (dataSet.getTables().get(i) == currentTable) {
				return i;
			}
		}
		throw new ORMDesignException("??????",
				MessageFormat.format(ResManager.loadKDString("ORM引擎保存实体时,从表结构中查找表[{0}]失败，表[{0}]不存在！",
						"002032030001576", SubSystemType.BOS, new Object[0]), currentTable.getSchema().getName()));
	}

	/**
	 * 清除保存成功后实体内的所有脏字段.
	 *
	 * @param dataEntities
	 *            <span lang="EN-US">dataEntities</span>
	 * @param dataEntityTypeMap
	 *            <span lang="EN-US">dataEntityTypeMap</span>
	 */
	private void ClearEntityDirty(Object[] dataEntities, DataEntityTypeMap dataEntityTypeMap) {
		// Marks every non-null entity as read from the database, then repeats the same for complex
		// values and collection items at every depth.
		IDataEntityType dtType = dataEntityTypeMap.getDataEntityType();
		// 将实体全部清空脏属性
		for (int i = 0; i < dataEntities.length; i++) {
			if (dataEntities[i] == null) {
				continue;
			}
			Object dataEntity = dataEntities[i];
			dtType.setFromDatabase(dataEntity);
		}
		// Complex values are gathered into an array aligned with the parents so the recursion
		// handles each complex type once.
		for (ComplexPropertyMap cpxMap : dataEntityTypeMap.getComplexProperties()) {
			Object[] newDataEntities = new Object[dataEntities.length];
			IComplexProperty cpx = cpxMap.getDataEntityProperty();
			for (int i = 0; i < dataEntities.length; i++) {
				Object dataEntity = dataEntities[i];
				if (dataEntity == null) {
					continue;
				}
				newDataEntities[i] = cpx.getValueFast(dataEntity);
			}
			ClearEntityDirty(newDataEntities, cpxMap.getComplexPropertyTypeMap());
		}

		// Items from all parents' collections are merged into one array and processed with the
		// item type's map.
		for (CollectionPropertyMap colpMap : dataEntityTypeMap.getCollectionProperties()) {
			List<Object> newEntitiesList = new ArrayList<Object>();
			ICollectionProperty colp = colpMap.getDataEntityProperty();
			for (int i = 0; i < dataEntities.length; i++) {
				Object dataEntity = dataEntities[i];
				if (dataEntity == null) {
					continue;
				}
				Object olist = colp.getValueFast(dataEntity);
				List list = (List) olist;
				if (list != null) {
					// The delete row list of a DynamicObjectCollection is emptied once the save
					// has committed.
					if (DynamicObjectCollection.class.isInstance(olist)) {
						((DynamicObjectCollection) olist).getDeleteRows().clear();
					}
					newEntitiesList.addAll(list);
				}
			}
			ClearEntityDirty(newEntitiesList.toArray(), colpMap.getCollectionItemPropertyTypeMap());
		}
	}

	/**
	 * 根据实体快照中保存的值，和最新的实体中保存的值，确定变动并删除数据
	 * 
	 * @param colWithSnapshot
	 *            带快照的实体集合
	 */
	private void DeleteCollectionWithSnapshot(DataEntityCollectionWithSnapshot<Object> colWithSnapshot) {
		// Deletes the keys that the collection's snapshot held but that none of its current items
		// still has; a null collection or an empty snapshot does nothing.
		if (colWithSnapshot == null) {
			return;
		}
		PkSnapshot snapshot = colWithSnapshot.getPkSnapshot();
		if (snapshot == null || snapshot.Oids == null || snapshot.Oids.length <= 0) {
			return;
		}
		// Current keys are read with this manager's type primary key, so the items must be of this
		// manager's type.
		HashSet<Object> currentOids = new HashSet<Object>();
		ISimpleProperty pk = getDataEntityType().getPrimaryKey();
		for (int i = 0; i < colWithSnapshot.size(); i++) {
			currentOids.add(pk.getValueFast(colWithSnapshot.get(i)));
		}
		List<Object> deleteOids = new ArrayList<Object>();
		Object[] oldOids = snapshot.Oids;
		// Example: snapshot keys 1, 2, 3 and current items with keys 1 and 3 give a delete of key
		// 2.
		for (int i = 0; i < oldOids.length; i++) {
			if (currentOids.contains(oldOids[i])) {
				continue;
			}
			deleteOids.add(oldOids[i]);
		}
		if (deleteOids.size() > 0) {
			delete(deleteOids);
		}
	}

	// endregion

	// region 数据部分
	private ObjectCache<IDataEntityType, Tuple<DataEntityTypeMap, DbMetadataDatabase>> _cache = ObjectCache.<IDataEntityType, Tuple<DataEntityTypeMap, DbMetadataDatabase>>create();

	/**
	 * The entity type that every public method works on; replaced only through setDataEntityType.
	 */
	private IDataEntityType _dataEntityType;

	public IDataEntityType getDataEntityType() {
		return _dataEntityType;
	}

	/**
	 * 设置数据管理器使用的数据实体类类型。
	 *
	 * @param value
	 *            数据实体类类型
	 * @throws IllegalArgumentException
	 *             如果数据实体类类型为空
	 */
	@Override
	public void setDataEntityType(IDataEntityType value) {
		// A null type is rejected before any field is changed.
		if (value == null) {
			throw new IllegalArgumentException("设置数据管理器实体类型失败，实体类型DataEntityType不能为空！");
		}
		// The route is derived only while no route is set, so a route from the constructor or from
		// an earlier type is kept when the type changes.
		if (dbRoute == null) {
			dbRoute = DBRoute.of(value.getDBRouteKey());
		}
		// A blank route key throws here, before _dataEntityType is replaced.
		checkDBRoute(value);
		_dataEntityType = value;

		// 仅在缓存元数据的情况下，才使用元数据的缓存处理。
		Tuple<DataEntityTypeMap, DbMetadataDatabase> mapAndDb;
		// With metadata caching on, the map and database built for a type are reused through
		// _cache, which belongs to this manager instance and is keyed by the type object;
		// otherwise both are rebuilt on every call.
		if (DataManagerUtils.getCacheMetadata()) {
			IFunction<IDataEntityType, Tuple<DataEntityTypeMap, DbMetadataDatabase>> addHandle = new IFunction<IDataEntityType, Tuple<DataEntityTypeMap, DbMetadataDatabase>>() {
				public Tuple<DataEntityTypeMap, DbMetadataDatabase> apply(IDataEntityType key) {
					DbMetadataDatabase db = null;
					RefObject<DbMetadataDatabase> dbRef = new RefObject<DbMetadataDatabase>(db);
					// Build returns the map and fills the database metadata through the RefObject,
					// which is read back after the call.
					DataEntityTypeMap map = DataEntityTypeMap.Build(value, dbRef);
					db = dbRef.argvalue;
					return Tuple.<DataEntityTypeMap, DbMetadataDatabase>create(map, db);
				}
			};
			mapAndDb = _cache.getOrAdd(value, addHandle);
		} else {
			DbMetadataDatabase db = null;
			RefObject<DbMetadataDatabase> dbRef = new RefObject<DbMetadataDatabase>(db);
			DataEntityTypeMap map = DataEntityTypeMap.Build(value, dbRef);
			db = dbRef.argvalue;
			mapAndDb = Tuple.<DataEntityTypeMap, DbMetadataDatabase>create(map, db);
		}
		// Map and database are always set together from the same tuple, keeping them in step for
		// EntitiesToSnapshot and the read path.
		setDataEntityTypeMap(mapAndDb.item1);
		setDatabase(mapAndDb.item2);
	}

	/**
	 * Written only through setDataEntityTypeMap, which only setDataEntityType calls.
	 */
	private DataEntityTypeMap privateDataEntityTypeMap;

	/**
	 * 获取当前使用的数据实体类的 <span lang="EN-US"> ORM </span>元数据。
	 *
	 * @return 数据实体类的 ORM 元数据
	 * @see #setDataEntityType(IDataEntityType)
	 * @see DataManagerUtils#setCacheMetadata(boolean)
	 */
	@Override
	public DataEntityTypeMap getDataEntityTypeMap() {
		return privateDataEntityTypeMap;
	}

	private void setDataEntityTypeMap(DataEntityTypeMap value) {
		privateDataEntityTypeMap = value;
	}

	/**
	 * Table metadata of the current type; its table order defines the snapshot slot order used on
	 * the batch save path.
	 */
	private DbMetadataDatabase privateDatabase;

	/**
	 * 获取与当前使用的数据实体类的 <span lang="EN-US"> ORM </span>元数据对应的数据库元数据。
	 *
	 * @return 数据库元数据
	 */
	public DbMetadataDatabase getDatabase() {
		return privateDatabase;
	}

	private void setDatabase(DbMetadataDatabase value) {
		privateDatabase = value;
	}

	/**
	 * 创建一个新的数据实体对象，其类型与本数据管理器绑定
	 *
	 * @return 新的数据实体对象
	 * @see #setDataEntityType(IDataEntityType)
	 */
	public Object create() {
		// Uses the type set by setDataEntityType, so it cannot be called before a type is set.
		return getDataEntityType().createInstance();
	}

	/**
	 * [私有成员] 自动分批处理，各个分批的结果作为输出.
	 *
	 * @param ids
	 *            需要查询的主键ID清单
	 * @param func
	 *            用于读取的方法
	 * @return 结果集合
	 */
	private Object[] AutoBatchExecute(Object[] ids, IFunction<Object[], Object[]> func) {
		// Counts the array length without trailing nulls; nulls in the middle are kept and passed
		// to func.
		int batchSize = DataManagerUtils.getBatchSize();
		int realLen = ids.length;

		for (int i = realLen - 1; i >= 0; i--) {
			if (ids[i] == null) {
				realLen--;
			} else {
				break;
			}
		}
		// All-null or empty input returns the shared empty array without calling func.
		if (realLen == 0) {
			return EmptyObjectArray;
		}
		// A short array is handled in one call, copied only when trailing nulls were dropped.
		if (realLen <= batchSize) {
			if (realLen != ids.length) {
				// make a copy of real Len;
				Object[] idsArray = ids;
				ids = new Object[realLen];
				System.arraycopy(idsArray, 0, ids, 0, realLen);
			}
			return func.apply(ids);
		}

		List<Object[]> ls = null;
		// Full batches reuse this one array, so func must not keep a reference to it after it
		// returns.
		Object[] batch = new Object[batchSize];
		// Example: batch size 1000 and 2500 real ids give mod 500 and count 3; batches cover ids
		// 0-999 and 1000-1999, and the last batch gets its own array of 500.
		int mod = realLen % batchSize;
		int count = realLen / batchSize + (mod == 0 ? 0 : 1);

		for (int i = 0; i < count; i++) {
			if (i == count - 1 && mod != 0) {
				// 最后一批
				batch = new Object[mod];
				System.arraycopy(ids, i * batchSize, batch, 0, mod);
			} else {
				System.arraycopy(ids, i * batchSize, batch, 0, batchSize);
			}
			Object[] values = func.apply(batch);
			// A null batch result is skipped, and the remaining results are concatenated in batch
			// order.
			if (values != null) {
				if (ls == null) {
					ls = new LinkedList<Object[]>();
				}
				ls.add(values);
			}
		}
		// 收集各个批次的结果.
		if (ls == null) {
			// Every batch returned null, so the overall result is null rather than an empty array.
			return null;
		}
		// The concatenated result is a plain Object[] even when each batch returned a
		// DynamicObject[].
		int c = 0;
		for (Object[] ary : ls) {
			c += ary.length;
		}
		Object[] result = new Object[c];
		int i = 0;
		for (Object[] ary : ls) {
			System.arraycopy(ary, 0, result, i, ary.length);
			i += ary.length;
		}
		return result;
	}

	// endregion

	// region 展开成存储表格使用的数据

	private static final Object[] EmptyObjectArray = new Object[0];

	/**
	 * Defaults to includeDefaultValue true, so default values are flattened too.
	 */
	public ISaveDataSet getSaveDataSet(final Object[] dataEntities) {
		return getSaveDataSet(dataEntities, true);
	}

	/**
	 * 从指定的实体集合中，返回展平数据到数据库的数据集。
	 *
	 * @param dataEntities
	 *            指定的实体集合
	 * @param includeDefaultValue
	 *            是否包括默认值
	 * @return 数据仓库对应的数据集
	 * @throws IllegalArgumentException
	 *             如果<span lang="EN-US"> dataEntities </span>是空指针
	 */
	@Override
	public ISaveDataSet getSaveDataSet(final Object[] dataEntities, boolean includeDefaultValue) {
		// Null is rejected, while an empty array returns null instead of an empty data set.
		if (dataEntities == null) {
			throw new IllegalArgumentException("ORM引擎保存实体失败，实体不能为空！");
		}
		if (dataEntities.length == 0) {
			return null;
		}
		// Same flattening as SavePrivate, up to analyseRows, without writing anything or touching
		// the full-text index.
		SaveDataSet dataSet = new SaveDataSet();
		PkSnapshotSet snapshotSet = EntitiesToSnapshot(dataEntities, getDatabase(), getDataEntityTypeMap());
		EntitiesToDataSet(AddNewSaveTable(dataEntities, null, getDataEntityTypeMap(), dataSet), dataEntities, dataSet,
				getDataEntityTypeMap(), includeDefaultValue);
		dataSet.analyseRows(snapshotSet);
		return dataSet;
	}

	// endregion

	// region 读取实体
	private static final Object[] EmptyObjects = new Object[0];

	/**
	 * Typed as DynamicObject[] so callers of a DynamicObjectType manager can cast an empty result.
	 */
	private static final Object[] EmptyDynmaicObjects = new DynamicObject[0];

	/**
	 * 读取指定<span lang="EN-US"> ID </span>的单个数据实体。
	 *
	 * @param oid
	 *            该数据实体对象的唯一编号
	 * @return 如果存在，则为数据实体对象；否则，返回空指针。
	 * @see #read(Object[])
	 * @see #read(List)
	 */
	@Override
	public Object read(Object oid) {
		// A null key is rejected before any SQL is built.
		if (oid == null) {
			throw new IllegalArgumentException("ORM引擎读取数据失败，查询主键值不能为空！");
		}
		// A one-key ReadWhere makes select use the single parameter filter instead of an IN list.
		ReadWhere where = new ReadWhere(new Object[] { oid });
		Object[] result = read(where);
		// When nothing is found the DataManagerUtils setting decides between returning null and
		// throwing with the id and type name; otherwise only the first entity is returned.
		if (result == null || result.length == 0) {
			if (DataManagerUtils.getThrowExceptionWhenNotFind()) {
				throw new RuntimeException(ResManager.loadKDString("您要读取的数据在系统中不存在,可能已经被删除！",
						"002032030018022", SubSystemType.BOS, new Object[0])
						+ String.format("[ID=%1$s,Type=%2$s]", oid, _dataEntityType.getName()));
			} else {
				return null;
			}
		}
		return result[0];
	}

	/**
	 * 根据指定的<span lang="EN-US"> ID </span>集合分批读取数据实体。
	 *
	 * @param ids
	 *            要读取的<span lang="EN-US">ID</span>
	 * @return 返回的数据实体对象
	 */
	@Override
	public Object[] read(List<Object> ids) {
		// Splits the ids into batches through AutoBatchExecute, each read with its own SQL;
		// trailing null ids are dropped and an empty list returns an empty array.
		if (ids == null) {
			throw new IllegalArgumentException("ORM引擎读取数据失败，OID不能为空！");
		}

		// 分批读取
		IFunction<Object[], Object[]> idsHandle = new IFunction<Object[], Object[]>() {
			public Object[] apply(Object[] idsPart) {
				return read(idsPart);
			}
		};

		return AutoBatchExecute(ids.toArray(), idsHandle);
	}

	/**
	 * 读取符合<span lang="EN-US"> where </span>条件的所有实体。
	 *
	 * @param whereSql
	 *            <span lang="EN-US">Where</span>条件（不含<span lang="EN-US">WHERE</span>关键字）
	 * @return 返回的实体的集合
	 */
	public Object[] read(String whereSql) {
		// No parameters are supplied, so the text is used as written after the WHERE keyword of
		// every table's SELECT.
		ArrayList<SqlParameter> sqlParam = null;
		ReadWhere where = new ReadWhere(whereSql, sqlParam);
		return read(where);
	}

	/**
	 * 读取指定<span lang="EN-US"> ID </span>集合的多个数据实体。
	 *
	 * @param ids
	 *            该数据实体对象的唯一编号的集合
	 * @return 读取到的数据实体对象
	 * @see #read(List)
	 */
	@Override
	public Object[] read(Object[] ids) {
		// An empty array returns a typed empty array without querying.
		if (ids.length == 0) {
			if (_dataEntityType instanceof DynamicObjectType) {
				return EmptyDynmaicObjects;
			} else {
				return EmptyObjects;
			}
		}
		ReadWhere where = new ReadWhere(ids);
		return read(where);
	}

	/**
	 * 查询符合要求的数据实体对象。
	 *
	 * @param where
	 *            WHERE条件
	 * @return 数据实体对象的集合
	 */
	@Override
	public List<Object> select(String where) {
		// Reads with the where text and wraps the entities in a collection whose snapshot holds
		// their root keys.
		Object[] dataEntities = read(where);
		return createSnapshotCollection(dataEntities);
	}

	/**
	 * 查询符合要求的数据实体对象。
	 *
	 * @param oids
	 *            数据的主键ID
	 * @return 数据实体对象的集合
	 */
	@Override
	public List<Object> select(List<Object> oids) {
		// Reads by key list and wraps the result with a root-key snapshot, like select(String).
		Object[] dataEntities = read(oids);
		return createSnapshotCollection(dataEntities);
	}

	/**
	 * 读取符合<span lang="EN-US"> where </span>条件的数据实体。
	 *
	 * @param where
	 *            读取数据需要的相关条件。
	 * @return 数据实体对象的集合
	 * @see #read(List)
	 * @see #read(Object[])
	 * @see #read(String)
	 */
	@Override
	public Object[] read(ReadWhere where) {
		assert (where != null);
		// Reads every table of the type with the same condition, then builds entities from the
		// root table rows.
		QuickDataSet dataSet = readToDataSet(getDatabase(), getDataEntityTypeMap().getDbTable(), where);
		Object[] entities = dataSetToEntities(dataSet);
		// Snapshots are set after the entities are built, since they are keyed by the root rows
		// that produced the entities.
		SetEntitySnapshot(entities, dataSet);
		return entities;
	}

	/**
	 * 仅在读取实体成功后，将快照进行设置。
	 *
	 * @param entities
	 *            读取的实体
	 * @param dataSet
	 *            读取的数据<span lang="EN-US"> QuickDataSet</span>
	 */
	private void SetEntitySnapshot(Object[] entities, QuickDataSet dataSet) {
		// One entity takes every key of every table directly; several entities need parent-key
		// routing.
		if (entities.length == 0) {
			return;
		} else if (entities.length == 1) {
			SetSingleEntitySnapshot(entities, dataSet);
		} else {
			SetMoreEntitySnapshot(entities, dataSet);
		}
	}

	/**
	 * 多个实体的快照设置方法.
	 * <p>
	 * 按主表行建立快照，子表数据按父ID关联到对应的主表快照中，各快照按表结构的顺序存储。
	 * </p>
	 *
	 * @param entities
	 *            读取的实体
	 * @param dataSet
	 *            读取的数据<span lang="EN-US"> QuickDataSet</span>
	 */
	private void SetMoreEntitySnapshot(Object[] entities, QuickDataSet dataSet) {
		// entities[i] was created from root row i, so runtimeSets[i] ends on the right entity.
		IDataEntityType dt = getDataEntityTypeMap().getDataEntityType();
		String rootTableName = getDataEntityTypeMap().getDbTable().getName();
		QuickDataTable rootTable = dataSet.Tables.get(rootTableName);
		QuickRow[] rows = rootTable.Rows;
		int rowCount = rows.length;
		PkSnapshot pkSnap = null;
		RuntimePkSnapshotSet[] runtimeSets = new RuntimePkSnapshotSet[rowCount];
		int tableCount = dataSet.Tables.size();

		HashMap<Object, RuntimePkSnapshotSet> dict = new HashMap<Object, RuntimePkSnapshotSet>(rowCount);
		// The root key is read by column index from each QuickRow.
		int primaryColumnIndex = rootTable.Schema.getPrimaryKey().getColumnIndex();

		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
			RuntimePkSnapshotSet runtimeSet = new RuntimePkSnapshotSet();
			runtimeSet.PkSnapshotSet = new PkSnapshotSet(tableCount);
			runtimeSet.Tables = new RuntimePkSnapshot[tableCount];
			List<PkSnapshot> snapshots = runtimeSet.PkSnapshotSet.Snapshots;
			for (int j = 0; j < tableCount; j++) {
				PkSnapshot newPkSnap = new PkSnapshot();
				newPkSnap.TableName = dataSet.Tables.get(j).Schema.getName();
				pkSnap = newPkSnap;
				snapshots.add(pkSnap);
				// 通过数组将pkSnap的对象自动回填
				runtimeSet.Tables[j] = new RuntimePkSnapshot(pkSnap);
			}
			// Slot 0 of each set is the root table, which relies on the root table being first in
			// the QuickDataSet.
			Object pkOid = rows[rowIndex].Values[primaryColumnIndex];
			runtimeSet.Tables[0].Oids.add(pkOid);
			try {
				// A duplicate root key would make two entities share one snapshot, so it is
				// reported as ORMDesignException naming the table, key column and value; the
				// IllegalArgumentException only serves as its cause.
				if (dict.put(pkOid, runtimeSet) != null) {
					throw new IllegalArgumentException();
				}
			} catch (IllegalArgumentException e) {
				throw new ORMDesignException("??????",
						MessageFormat.format(
								ResManager.loadKDString("表{0}中读取出的数据，出现重复的主键({1})数据:{2}",
										"002032030001561", SubSystemType.BOS, new Object[0]),
								rootTableName, rootTable.Schema.getPrimaryKey().getName(), pkOid),
						e);
			}
			runtimeSets[rowIndex] = runtimeSet;
		}
		// Only direct child tables of the root are walked here; deeper tables are reached by
		// recursion.
		for (DbMetadataTable childTable : rootTable.Schema.getChildTables()) {
			SetEntitySnapshotEx(dataSet, dataSet.Tables.get(childTable.getName()), dict);
		}

		// Each set is completed before it is attached, so the collected lists end up in the
		// snapshot.
		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
			runtimeSets[rowIndex].complete();
			dt.setPkSnapshot(entities[rowIndex], runtimeSets[rowIndex].PkSnapshotSet);
		}
	}

	/**
	 * 单个实体的快照设置方法.
	 * <p>
	 * 直接取每个表各行的主键ID构成对应的快照。
	 * </p>
	 *
	 * @param entities
	 *            读取的实体
	 * @param dataSet
	 *            读取的数据<span lang="EN-US"> QuickDataSet</span>
	 */
	private void SetSingleEntitySnapshot(Object[] entities, QuickDataSet dataSet) {
		// Every row of every table belongs to the one entity, so keys are copied table by table
		// without matching parents.
		PkSnapshotSet pkSnapshotSet = new PkSnapshotSet();
		for (QuickDataTable table : dataSet.Tables) {
			int primaryColumnIndex = table.Schema.getPrimaryKey().getColumnIndex();
			QuickRow[] rows = table.Rows;
			PkSnapshot newPkSnap = new PkSnapshot();
			newPkSnap.TableName = table.Schema.getName();
			newPkSnap.Oids = new Object[rows.length];
			PkSnapshot pkSnapshot = newPkSnap;
			for (int j = 0; j < table.Rows.length; j++) {
				pkSnapshot.Oids[j] = rows[j].Values[primaryColumnIndex];
			}
			pkSnapshotSet.Snapshots.add(pkSnapshot);
		}
		IDataEntityType dt = getDataEntityTypeMap().getDataEntityType();
		dt.setPkSnapshot(entities[0], pkSnapshotSet);
	}

	/*
	 * 子表处理方法
	 */
	private void SetEntitySnapshotEx(QuickDataSet dataSet, QuickDataTable currentTable,
			HashMap<Object, RuntimePkSnapshotSet> pkDict) {
		// The slot for this table is its position in the QuickDataSet, the same order used to
		// build the sets.
		int tableIndex = dataSet.findIndex(currentTable);
		DbMetadataTable tableSchema = currentTable.Schema;
		// The parent key is read from the child column of this table's parent relation.
		int parentColumnId = tableSchema.getParentRelation().getChildColumn().getColumnIndex();
		int pkColumnId = tableSchema.getPrimaryKey().getColumnIndex();
		DbMetadataTableCollection childTables = tableSchema.getChildTables();
		HashMap<Object, RuntimePkSnapshotSet> newPkDict = null;
		// A key map for the next level is built only when this table has child tables, and
		// duplicate keys are detected only in that case.
		if (childTables.size() > 0) {
			newPkDict = new HashMap<Object, RuntimePkSnapshotSet>(currentTable.Rows.length);
		}

		// Precondition: each row's parent key was read from the parent table, otherwise the map
		// lookup finds no set.
		for (QuickRow row : currentTable.Rows) {
			Object parentOid = row.Values[parentColumnId];
			Object pkOid = row.Values[pkColumnId];
			RuntimePkSnapshotSet snapshotSet = pkDict.get(parentOid);
			snapshotSet.Tables[tableIndex].Oids.add(pkOid);
			if (newPkDict != null) {
				try {
					if (newPkDict.put(pkOid, snapshotSet) != null) {
						throw new IllegalArgumentException();
					}
				} catch (IllegalArgumentException e) {
					throw new ORMDesignException("??????",
							MessageFormat.format(
									ResManager.loadKDString("表{0}中读取出的数据，出现重复的主键({1})数据:{2}",
											"002032030001561", SubSystemType.BOS, new Object[0]),
									currentTable.Schema.getName(),
									currentTable.Schema.getPrimaryKey().getName(), pkOid),
							e);
				}
			}
		}
		// Grandchild tables resolve their owner through this table's keys.
		if (newPkDict != null) {
			for (DbMetadataTable childTable : childTables) {
				SetEntitySnapshotEx(dataSet, dataSet.Tables.get(childTable.getName()), newPkDict);
			}
		}
	}

	/**
	 * 创建一个快照集合
	 * 
	 * @param dataEntities
	 *            数据实体
	 * @return 带快照的实体集合
	 */
	private DataEntityCollectionWithSnapshot<Object> createSnapshotCollection(Object[] dataEntities) {
		// The collection gets a snapshot of root keys only, in the order of dataEntities.
		DataEntityCollectionWithSnapshot<Object> objs = new DataEntityCollectionWithSnapshot<Object>(null,
				Arrays.asList(dataEntities));
		objs.setPkSnapshot(createDataEntitiesSnapshot(dataEntities));
		return objs;
	}

	/**
	 * 根据实体生成一份主表主键快照
	 * 
	 * @param dataEntities
	 *            数据实体
	 * @return 主键快照
	 */
	private PkSnapshot createDataEntitiesSnapshot(Object[] dataEntities) {
		// Reads each entity's primary key with this type's key property; the snapshot names the
		// root table.
		PkSnapshot newSnapshot = new PkSnapshot();
		newSnapshot.TableName = getDataEntityTypeMap().getDbTable().getName();
		PkSnapshot snapshot = newSnapshot;
		ISimpleProperty pk = getDataEntityType().getPrimaryKey();
		Object[] oids = new Object[dataEntities.length];
		for (int i = 0; i < dataEntities.length; i++) {
			oids[i] = pk.getValueFast(dataEntities[i]);
		}
		snapshot.Oids = oids;
		return snapshot;
	}

	/**
	 * 将<span lang="EN-US"> QuickDataSet </span>中的<span lang="EN-US">Row
	 * </span>，转换为实体对象。
	 *
	 * @param dataSet
	 *            QuickDataSet对象
	 * @return 实体对象集合
	 */
	private Object[] dataSetToEntities(QuickDataSet dataSet) {
		// Starts the conversion from the root table with this manager's type map; entities are
		// created by the recursive overload.
		Object[] entities = null;
		String rootTableName = getDataEntityTypeMap().getDbTable().getName();
		QuickDataTable rootTable = dataSet.Tables.get(rootTableName);

		return dataSetToEntities(entities, rootTable, dataSet, getDataEntityTypeMap());
	}

	/**
	 * 将一个<span lang="EN-US"> Table </span>转换到对应<span lang="EN-US"> IDataEntityType
	 * </span>的集合，该集合将简单字段的值转换为目标<span lang="EN-US"> DataEntity</span>。
	 * <p>
	 * 如果传入的<span lang="EN-US"> entities </span>为空指针，则自动创建<span lang="EN-US">dtMap</span>
	 * 对应的实体对象。
	 * </p>
	 * <p>
	 * 该方法会递归，将所有的子孙<span lang="EN-US">DataEntity</span>都展开。
	 * </p>
	 *
	 * @param entities
	 *            需要转换的目标实体，如果为空指针，实体将根据<span lang="EN-US">dtMap</span>对应的类型创建
	 * @param table
	 *            数据集中的表对象
	 * @param dataSet
	 *            数据集
	 * @param dtMap
	 *            实体与数据表映射关系
	 * @return 每行数据转换后的数据实体对象
	 */
	private Object[] dataSetToEntities(Object[] entities, QuickDataTable table, QuickDataSet dataSet,
			DataEntityTypeMap dtMap) {
		// Rows and entities are matched by index, so the returned array has one entity per row.
		QuickRow[] rows = table.Rows;
		boolean isSupportInitialize = false;
		IDataEntityType dt = dtMap.getDataEntityType();
		// New entities are created per row, in a DynamicObject[] when the type is a
		// DynamicObjectType.
		if (entities == null) {
			if (dt instanceof DynamicObjectType) {
				entities = new DynamicObject[rows.length];
			} else {
				entities = new Object[rows.length];
			}
			for (int rowIndex = 0; rowIndex < rows.length; rowIndex++) {
				entities[rowIndex] = dt.createInstance();
			}
		}
		// An empty table ends here, before initialization and property loops.
		if (entities.length == 0) {
			return entities;
		}

		// 只根据第一个有值的数据判断是否支持ISupportInitialize
		boolean isFirstData = true;
		// The first non-null entity decides: if it supports ISupportInitialize every non-null
		// entity gets beginInit, otherwise none does; the cast assumes all entities share that
		// capability.
		for (int i = 0; i < entities.length; i++) {
			Object dataEntity = entities[i];
			if (dataEntity != null) {
				if (isFirstData) {
					if (dataEntity instanceof ISupportInitialize) {
						isSupportInitialize = true;
						isFirstData = false;
					} else {
						break;
					}
				}
				ISupportInitialize spObject = (ISupportInitialize) dataEntity;
				spObject.beginInit();
			}
		}

		// 处理简单字段
		for (SimplePropertyMap spMap : dtMap.getSimpleProperties()) {
			// Values come from the simple and collection maps of dtMap.
			setSimplePropertyValues(entities, dtMap, rows, spMap);
		}

		// 处理集合字段
		for (CollectionPropertyMap colMap : dtMap.getCollectionProperties()) {
			setCollectionPropertyValues(entities, table, dataSet, colMap);
		}

		// endInit runs only after simple values and collection items are in place, and each entity
		// is then marked as read from the database.
		if (isSupportInitialize) {
			for (int i = 0; i < entities.length; i++) {
				Object dataEntity = entities[i];
				if (dataEntity != null) {
					ISupportInitialize spObject = (ISupportInitialize) dataEntity;
					spObject.endInit();
					dt.setFromDatabase(dataEntity);
				}
			}
		} else {
			for (int i = 0; i < entities.length; i++) {
				Object dataEntity = entities[i];
				if (dataEntity != null) {
					dt.setFromDatabase(dataEntity);
				}
			}
		}
		return entities;
	}

	/**
	 * 将集合子表中的属性值，分配到外层对应的实体中的集合中。
	 *
	 * @param entities
	 *            需要转换的目标实体
	 * @param table
	 *            数据集中的表对象
	 * @param dataSet
	 *            数据集
	 * @param colMap
	 *            值所在的列的映射
	 */
	private void setCollectionPropertyValues(Object[] entities, QuickDataTable table, QuickDataSet dataSet,
			CollectionPropertyMap colMap) {
		// Child entities are built recursively from the collection's own table, then added to
		// their parents' lists.
		Object[] newEntities = null;
		DataEntityTypeMap newDtMap = colMap.getCollectionItemPropertyTypeMap();
		QuickDataTable newTable = dataSet.Tables.get(newDtMap.getDbTable().getName());
		newEntities = dataSetToEntities(newEntities, newTable, dataSet, newDtMap);

		ICollectionProperty colp = colMap.getDataEntityProperty();

		// 如果第一个集合对象是ISupportInitialize类型，那么就对所有的集合对象都标记Init
		boolean isSupportInitialize = false;
		boolean isFirstData = true;
		ISupportInitialize[] itemsList = null;
		// Like the entity loop above, the first non-null parent's collection decides whether every
		// collection gets beginInit and a matching endInit later.
		for (int i = 0; i < entities.length; i++) {
			Object dataEntity = entities[i];
			if (dataEntity != null) {
				Object items = colp.getValueFast(dataEntity);
				if (isFirstData) {
					// 第一次检查，如果集合不是ISupportInitialize对象，那么就不用处理了
					ISupportInitialize spObject = items instanceof ISupportInitialize
							? (ISupportInitialize) items : null;
					if (spObject == null) {
						break;
					}
					isSupportInitialize = true;
					itemsList = new ISupportInitialize[entities.length];
					isFirstData = false;
				}
				ISupportInitialize spObject = (ISupportInitialize) items;
				spObject.beginInit();
				itemsList[i] = spObject;
			}
		}

		colp.getItemType();
		// The parent key column of the child table links each child row to a row of the parent
		// table.
		int parentColumnIndex = colMap.getParentColumn().getColumnIndex();
		QuickRow[] newRows = newTable.Rows;
		Object lastParentPKValue = null;
		List<Object> lastParentList = null;
		// 仅在父ID变化时重新查找父实体的集合
		for (int i = 0; i < newEntities.length; i++) {
			Object parentPKValue = newRows[i].Values[parentColumnIndex];
			// The parent's list is looked up again only when the parent key changes, e.g. child
			// rows with parent keys 1, 1, 2 cause two lookups; rows for one parent that are not
			// adjacent are still placed correctly, just looked up again.
			if (!parentPKValue.equals(lastParentPKValue)) {
				int parentRowIndex = table.getRowIndexByParmaryKey(parentPKValue);
				lastParentList = (List) colp.getValue(entities[parentRowIndex]);
				lastParentPKValue = parentPKValue;
			}
			// Children are appended in row order, so collection order follows the order of the
			// child table's rows.
			lastParentList.add(newEntities[i]);
		}
		if (isSupportInitialize) {
			for (int i = 0; i < itemsList.length; i++) {
				ISupportInitialize item = itemsList[i];
				if (item != null) {
					item.endInit();
				}
			}
		}
	}

	/**
	 * 将简单字段值读取到目标的实体上
	 *
	 * @param entities
	 *            需要转换的目标实体
	 * @param dtMap
	 *            实体在数据模型中与数据库中结构的映射关系
	 * @param rows
	 *            实体需要写入的数据行
	 * @param spMap
	 *            列与实体中字段的映射
	 */
	private void setSimplePropertyValues(Object[] entities, DataEntityTypeMap dtMap, QuickRow[] rows,
			SimplePropertyMap spMap) {
		// Writes one column into every row's entity.
		ISimpleProperty sp = spMap.getDataEntityProperty();
		int columnIndex = spMap.getDbColumn().getColumnIndex();
		for (int rowIndex = 0; rowIndex < rows.length; rowIndex++) {
			QuickRow row = rows[rowIndex];
			Object entity = entities[rowIndex];
			Object value = row.Values[columnIndex];
			// Null column values and null entities are skipped, so a property keeps the value it
			// got from createInstance.
			if (entity == null || value == null) {
				continue;
			}
			sp.setValueFast(entity, value);
		}
	}

	/**
	 * 根据<span lang="EN-US"> ReadWhere </span>的条件，读取对应条件的<span
	 * lang="EN-US">QuickDataSet</span>。
	 *
	 * @param database
	 *            对应数据实体类的数据库结构列表
	 * @param rootTable
	 *            对应数据实体类的数据库结构主表
	 * @param where
	 *            读取数据需要的相关条件
	 * @return 返回的<span lang="EN-US">QuickDataSet</span>
	 */
	private QuickDataSet readToDataSet(DbMetadataDatabase database, DbMetadataTable rootTable, ReadWhere where) {
		// Reads all tables of the database metadata in their stored order, with the given root
		// table for the key filter.
		return select(database.getTables(), rootTable, where, getDataEntityTypeMap());
	}

	// endregion

	// region 查询SQL部分
	private ObjectCache<DbMetadataTable, String> _selectSqlCache = ObjectCache.<DbMetadataTable, String>create();

	/**
	 * Builds the SELECT without Access-style parentheses.
	 */
	protected String getSelectSQL(DbMetadataTable tableSchema) {
		return getSelectSQL(tableSchema, false);
	}

	/**
	 * 取数据的排序拼接sql
	 */
	protected String getSortSQL(DbMetadataTable tableSchema) {
		// 无排序列返回空字符串
		if (tableSchema.getSortColumns() == null) {
			// A table with no sort columns, whether null or empty, adds no ORDER BY.
			return "";
		} else if (tableSchema.getSortColumns().size() == 0) {
			return "";
		}

		// 构造字符串builder
		StringBuilder sb = new StringBuilder(" ORDER BY ");
		// 遍历排序集合拼接sql
		for (String field : tableSchema.getSortColumns()) {
			// Each sort column is qualified through getColumnNameSql, e.g. columns fseq and fid
			// give " ORDER BY " followed by both qualified names separated by a comma, with the
			// trailing comma cut off below.
			sb.append(getColumnNameSql(tableSchema.getName(), field)).append(',');
		}
		return sb.substring(0, sb.length() - 1);
	}

	/**
	 * 获取选择SQL。
	 * <p>
	 * <span lang="EN-US"> SQL </span>的形式如下：
	 * </p>
	 * 
	 * <pre>
	 * SELECT [t0].fid,[t0].f4, ...,[t1].f0,[tn].f5 from table0 [t0]
	 *  INNER JOIN table1 [t1] on [t0].f0 = [t1].fid
	 * 		INNER JOIN table2 [t2] on [t1].f1 = [t2].fid
	 * 			INNER JOIN table3 [t3] on [t2].f2 = [t3].fid
	 * 				INNER JOIN table4 [t4] on [t3].f3 = [t4].fid
	 * 				...
	 * 				INNER JOIN tablen [tn] on [tn-1].fn-1 = [tn].fid
	 * </pre>
	 *
	 * @param currentTable
	 *            当前表
	 * @param isAccess
	 *            是否用括号包装每个JOIN
	 * @return 获取选择SQL
	 */
	public String getSelectSQL(DbMetadataTable currentTable, boolean isAccess) {
		// Starts from the current table and joins every ancestor up to the root, so child rows can
		// be filtered by a condition on the root key.
		String sqlFrom = getTableNameSql(currentTable.getName(), true);
		DbMetadataRelation parentRelation = currentTable.getParentRelation();

		DbMetadataTable childTable = currentTable;
		StringBuilder sbFrom = new StringBuilder(sqlFrom);
		// Each step joins the parent on child column = parent primary key and moves one level up
		// until a table without a parent relation is reached.
		for (; parentRelation != null; parentRelation = childTable.getParentRelation()) {
			DbMetadataTable parentTable = parentRelation.getParentTable();
			// With isAccess each join is wrapped by putting "(" at the front and ")" at the end,
			// nesting one level per join.
			sbFrom.insert(0, isAccess ? "(" : "") // isAccess时包装一层括号
					.append(" INNER JOIN ").append(getTableNameSql(parentTable.getName(), true)).append(" ON ") // on
					.append(getColumnNameSql(childTable.getName(), parentRelation.getChildColumn().getName())) // childcolumn
					.append(" = ") // =
					.append(getColumnNameSql(parentTable.getName(), parentTable.getPrimaryKey().getName())) // [t0].[f0]
					.append(isAccess ? ")" : "");
			childTable = parentRelation.getParentTable();
		}
		// Columns in a table group live in a side table named table name, underscore, group, which
		// is LEFT JOINed on the shared primary key so missing side rows still return the main row.
		ArrayList<String> tableGroups = getTableGroups(currentTable);
		if (tableGroups.size() > 0) {
			String temp = " ON " + getColumnNameSql(currentTable.getName(), currentTable.getPrimaryKey().getName())
					+ " = ";
			for (String tableGroup : tableGroups) {
				String exTableName = currentTable.getName() + '_' + tableGroup;
				sbFrom.insert(0, isAccess ? "(" : "") // isAccess时包装一层括号
						.append(" LEFT JOIN ").append(getTableNameSql(exTableName, true)).append(temp) // on [t1].[f] =
						.append(getColumnNameSql(exTableName, currentTable.getPrimaryKey().getName())) // [tn].[f]
						.append(isAccess ? ")" : "");
			}
		}
		// Columns are listed in the table's column order, which the column index used when reading
		// QuickRow values is expected to match.
		StringBuilder sqlColumns = new StringBuilder(currentTable.getColumns().size() * 40);
		sqlColumns.append("SELECT ");
		boolean isFirst = true;
		for (DbMetadataColumn column : currentTable.getColumns()) {
			if (isFirst) {
				isFirst = false;
			} else {
				sqlColumns.append(",");
			}
			sqlColumns.append(getColumnNameSql(currentTable, column));
		}

		sqlColumns.append(" FROM ");
		sqlColumns.append(sbFrom);

		return sqlColumns.toString();
	}

	/**
	 * Delegates to aliasGenner, with withAlias controlling whether the alias is appended.
	 */
	public String getTableNameSql(String name, boolean withAlias) {
		return aliasGenner.getTableName(name, withAlias);
	}

	/**
	 * Qualifies a column with the alias aliasGenner returns for the table name.
	 */
	public String getColumnNameSql(String tableName, String columnName) {
		return aliasGenner.getAlias(tableName) + '.' + columnName;
	}

	/**
	 * A column with a table group is qualified with its side table name instead of the main table
	 * name.
	 */
	public String getColumnNameSql(DbMetadataTable currentTable, DbMetadataColumn column) {
		if (StringUtils.isEmpty(column.getTableGroup())) {
			return getColumnNameSql(currentTable.getName(), column.getName());
		} else {
			return getColumnNameSql(currentTable.getName() + '_' + column.getTableGroup(), column.getName());
		}
	}

	/**
	 * Returns each distinct table group once, in the order of first appearance among the columns.
	 */
	private ArrayList<String> getTableGroups(DbMetadataTable currentTable) {
		ArrayList<String> result = new ArrayList<String>();
		for (DbMetadataColumn column : currentTable.getColumns()) {
			if (StringUtils.isNotEmpty(column.getTableGroup()) && !result.contains(column.getTableGroup())) {
				result.add(column.getTableGroup());
			}
		}
		return result;
	}

	/**
	 * Held per manager instance, so the aliases used in cached SELECT text come from this one
	 * generator.
	 */
	private TableAliasGenner aliasGenner = new TableAliasGenner();

	// endregion

	// region 查询结果部分

	public final QuickDataSet select(Iterable<DbMetadataTable> tablesSchema, DbMetadataTable rootTable,
			ReadWhere where, DataEntityTypeMap typeMap) {
		// The Iterable is cast to Collection, so callers must pass a collection.
		final Collection<DbMetadataTable> tables = (Collection<DbMetadataTable>) tablesSchema;
		int listCount = (tables != null) ? tables.size() : 16;
		ArrayList<StringBuilder> selectSQLAll = new ArrayList<StringBuilder>(listCount);

		StringBuilder whereSql = new StringBuilder();
		// One key uses a "?" parameter bound in doExecute; several keys use a literal IN list; the
		// where text, if any, is ANDed after either.
		if (where.getIsSingleValue()) {
			whereSql.append(getColumnNameSql(rootTable, rootTable.getPrimaryKey()) + "= ?");
		} else if (where.getReadOids() != null) {
			whereSql.append(GetIdsWhereSql(where.getReadOids(), rootTable));
		}
		if (!StringUtils.isBlank(where.getWhereSql())) {
			if (whereSql.length() > 0) {
				whereSql.append(" AND ");
			}
			whereSql.append(where.getWhereSql());
		}
		// With metadata caching on, the base SELECT of each table is cached per table schema in
		// _selectSqlCache.
		boolean cacheMetadata = DataManagerUtils.getCacheMetadata();

		for (DbMetadataTable tableSchema : tablesSchema) {
			StringBuilder selectSql;
			if (cacheMetadata) {
				IFunction<DbMetadataTable, String> handle = new IFunction<DbMetadataTable, String>() {
					public String apply(DbMetadataTable key) {
						return getSelectSQL(key);
					}
				};
				// A new builder is made from the cached text so appending WHERE and ORDER BY never
				// changes the cached string.
				selectSql = new StringBuilder(_selectSqlCache.getOrAdd(tableSchema, handle));
			} else {
				selectSql = new StringBuilder(getSelectSQL(tableSchema));
			}
			// Every table gets the same condition, which works because each SELECT joins up to the
			// root table.
			if (whereSql.length() > 0) {
				selectSql.append(" WHERE ");
				selectSql.append(whereSql);
			}
			// 追续增加ORDER BY 排序字段
			selectSql.append(getSortSQL(tableSchema));
			// The list order matches the table order, and executeReader picks each statement by
			// that position.
			selectSQLAll.add(selectSql);
		}

		// The statements are executed table by table in the same order.
		return executeReader(tablesSchema, rootTable, selectSQLAll, where, typeMap);
	}

	/**
	 * Returns " 0=1 " for null, empty or all-null key lists, so the query returns no rows.
	 */
	private String GetIdsWhereSql(Object[] ids, DbMetadataTable rootTable) {
		if (ids == null || ids.length == 0) {
			return sNoDataFilter;
		}

		// 找到第一个非空的值，如果都是空的，那么就返回一个不可能返回数据的SQL
		int firstNotNullIndex = 0;
		for (; firstNotNullIndex < ids.length; firstNotNullIndex++) {
			if (ids[firstNotNullIndex] != null) {
				break;
			}
		}
		if (firstNotNullIndex == ids.length) {
			return sNoDataFilter;
		}

		// The key column is qualified with the root table alias, as in the joined SELECT.
		String pk = getColumnNameSql(rootTable.getName(), rootTable.getPrimaryKey().getName());

		// 值中的单引号转义，防止SQL注入
		StringBuilder inSql = new StringBuilder(22 * ids.length);
		// Every value is written as a quoted string with single quotes doubled, e.g. 5 and a'b
		// give '5','a''b'.
		inSql.append("'" + String.valueOf(ids[0]).replace("'", "''") + "'");
		for (int i = 1; i < ids.length; i++) {
			inSql.append(",").append("'").append(String.valueOf(ids[i]).replace("'", "''")).append("'");
		}
		return String.format(" %1$s in (%2$s)", pk, inSql);
	}

	/**
	 * A condition that is always false, used when there are no keys to read.
	 */
	private static final String sNoDataFilter = " 0=1 ";

	private String privateConnectionString;

	public String getConnectionString() {
		return privateConnectionString;
	}

	public void setConnectionString(String value) {
		privateConnectionString = value;
	}

	/**
	 * Builds one QuickDataTable per table schema, adding every table to the data set in order even
	 * when it is left empty.
	 */
	protected QuickDataSet executeReader(Iterable<DbMetadataTable> tablesSchema, DbMetadataTable rootTable,
			List<StringBuilder> selectSqls, ReadWhere where, DataEntityTypeMap typeMap) {
		int idx = 0;
		IDataEntityType dt = typeMap.getDataEntityType();
		QuickDataSet ds = new QuickDataSet();
		for (DbMetadataTable tableSchema : tablesSchema) {
			QuickDataTable table = new QuickDataTable(tableSchema);

			// 如果配置了仅读取单据头，那么这里就将所有的子表信息都屏蔽掉
			if (selectHeadOnly && tableSchema != rootTable
					&& (!tableSchema.isLocale() || !tableSchema.getName().startsWith(rootTable.getName()))) {
				// With selectHeadOnly a child table gets an empty row array instead of being
				// dropped, so table positions still match the snapshot slots.
				table.Rows = new QuickRow[0];
			} else {
				// The statement at position idx belongs to this table; idx advances once per
				// table.
				QuickRowSetCallBack action = new QuickRowSetCallBack(tableSchema);
				List<QuickRow> rows = doExecute(dt.getAlias(), selectSqls, where, tableSchema, rootTable, idx, action);
				table.Rows = rows.toArray(new QuickRow[rows.size()]);
			}
			ds.Tables.add(table);
			idx++;
		}
		return ds;
	}

	/**
	 * 为true时仅读取主表（及其多语言表）数据
	 */
	private boolean selectHeadOnly = false;

	/**
	 * Picks how parameters are bound for the statement at idx; the key is only bound separately
	 * when the where holds a single value.
	 */
	private <T> List<T> doExecute(String tableName, List<StringBuilder> selectSqls, ReadWhere where,
			DbMetadataTable tableSchema, DbMetadataTable rootTable, int idx, ResultSetHandler<List<T>> action) {
		// A single key is bound positionally to the "?" written by select.
		if (where.getIsSingleValue()) {
			SqlParameter pkParameter = new SqlParameter(":PKValue", rootTable.getPrimaryKey().getDbType(),
					where.getReadOids()[0]);
			return DB.query(dbRoute, "/*ORM*/ " + selectSqls.get(idx).toString(), new Object[] { where.getReadOids()[0] },
					action);

		}

		// The IN list built here holds literal values, so this branch only runs when the statement
		// text itself contains ":PKValue"; the keys are then bound as one array typed by the key
		// column.
		if (where.getReadOids() != null && selectSqls.get(idx).toString().contains(":PKValue")) {
			Object[] oids = where.getReadOids();
			Object val = toArray(rootTable.getPrimaryKey().getDbType(), oids);
			SqlParameter pkParameter = new SqlParameter(":PKValue", rootTable.getPrimaryKey().getDbType(), val);
			return DB.query(dbRoute, "/*ORM*/ " + selectSqls.get(idx).toString(), new SqlParameter[] { pkParameter },
					action);
		}

		// Caller-supplied parameters from ReadWhere are bound as given.
		if (where.getSqlParams() != null && where.getSqlParams().size() > 0) {
			SqlParameter[] parameters = where.getSqlParams().toArray(new SqlParameter[0]);
			return DB.query(dbRoute, "/*ORM*/ " + selectSqls.get(idx).toString(), parameters, action);
		}
		// No parameters are bound when the condition is fully literal or absent.
		return DB.query(dbRoute, "/*ORM*/ " + selectSqls.get(idx).toString(), null, action);
	}

	/**
	 * Converts boxed key values into a primitive array matching the JDBC type, e.g. BIGINT with 1L
	 * and 2L gives long[]{1, 2}; string types use String.valueOf and other types pass the array
	 * through. Numeric types require every value to be a non-null instance of the matching wrapper
	 * class, or the cast and unboxing throw.
	 */
	private Object toArray(int dbType, Object[] value) {
		Object ids;
		switch (dbType) {
		case java.sql.Types.BIGINT: {
			long[] idsInt64 = new long[value.length];
			for (int i = 0; i < value.length; i++)
				idsInt64[i] = (Long) value[i];
			ids = idsInt64;
			break;
		}
		case java.sql.Types.INTEGER: {
			int[] idsInt32 = new int[value.length];
			for (int i = 0; i < value.length; i++)
				idsInt32[i] = (Integer) value[i];
			ids = idsInt32;
			break;
		}
		case java.sql.Types.SMALLINT: {
			short[] idsInt16 = new short[value.length];
			for (int i = 0; i < value.length; i++)
				idsInt16[i] = (Short) value[i];
			ids = idsInt16;
			break;
		}
		case java.sql.Types.VARCHAR:
		case java.sql.Types.NVARCHAR: {
			String[] idsStr = new String[value.length];
			for (int i = 0; i < value.length; i++)
				idsStr[i] = String.valueOf(value[i]);
			ids = idsStr;
			break;
		}
		default:
			ids = value;
			break;
		}
		return ids;
	}
	// endregion

}
