/*
 * Builds parameterized INSERT, UPDATE and DELETE SQL for a metadata table whose columns may be
 * split across group tables named table_group, and returns SqlTask objects that hold the SQL text
 * and its parameters. insert and update first create one task per group, with the empty group
 * standing for the main table. They then append column names and "?" placeholders to the matching
 * task, and finally trim trailing commas and close each statement. Column values pass through
 * per-column converters from getTableConverter before they become parameters. The cascading delete
 * pushes one task per table and group onto a stack, runs them in reverse order and sums the
 * affected row counts.
 */
package kd.bos.orm.dataentity;

import java.lang.reflect.Array;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.IFunction;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataColumnCollection;
import kd.bos.dataentity.metadata.database.DbMetadataRelation;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.encrypt.Encrypters;
import kd.bos.orm.datamanager.SimpleColumnValuePair;

/**
 * 数据实体新增，修改，删除，sql生成。
 */
public final class CRUDHelper {

	/**
	 * 不可以实例化
	 */
	private CRUDHelper() {
	}

	/**
	 * Every task in this class is built here, with the level from getTableLevel, except in the
	 * cascading delete, which passes 0.
	 */
	protected static SqlTask createSqlTask(DBRoute dbRoute, int level) {
		return new SqlTask(dbRoute, level);
	}

	/**
	 * 生成数据添加Sql
	 * 
	 * @param dbRoute
	 *            数据路由
	 * @param table
	 *            要插入的表信息
	 * @param inputValues
	 *            列值对集合
	 * @param outputValues
	 *            输出列值对集合
	 * @param oid
	 *            主键值对
	 * @return sql任务集合
	 */
	public static final Collection<SqlTask> insert(final DBRoute dbRoute, final DbMetadataTable table, IColumnValuePair[] inputValues,
			IColumnValuePair[] outputValues, IColumnValuePair oid) {
		// The level counts the table plus its ancestors, so a root table gives 1 and an entry
		// table under it gives 2.
		int tableLevel = getTableLevel(table);
		SqlTask headSqlBuilderTupe = null;
		Map<String, SqlTask> dictGroupSql = new HashMap<String, SqlTask>();

		TableColumnConverterContainer columnConverter = getTableConverter(table);

		// The version column is inserted as 0, unless the caller already supplied a pair for that
		// column, in which case the caller's pair is kept.
		if (table.getVersionColumn() != null)
			inputValues = TryAddColumnValuePair(inputValues, new SimpleColumnValuePair(table.getVersionColumn(), 0));

		IColumnValuePair exTableParentColumnValuePair = null;

		// Finds the input pair for the child column of the parent relation, so that group tables
		// receive the parent link value next to the primary key; getExTableHaveRelitionField
		// always returns true.
		if (getExTableHaveRelitionField() && table.getParentRelation() != null) {
			DbMetadataColumn exTableParentColumn = table.getParentRelation().getChildColumn();
			for (IColumnValuePair pair : inputValues) {
				if (pair.getColumn().getColumnIndex() == exTableParentColumn.getColumnIndex()) {
					exTableParentColumnValuePair = pair;
					break;
				}
			}
		}

		// The first pass walks the table's columns, not the inputs, so every group table that has
		// columns gets a task even when no input value falls in it.
		for (DbMetadataColumn colum : table.getColumns()) {
			String tableGroup = colum.getTableGroup();

			if (tableGroup == null)
				tableGroup = "";

			if ((tableGroup.length() == 0 && headSqlBuilderTupe != null) // 主表已创建过了
					|| dictGroupSql.keySet().contains(tableGroup)  // 主表,子表有一个创建过了
			)
				continue;

			String tableName = getTableNameWithGroup(table.getName(), tableGroup); // 表名动处理
			SqlTask sqlTask = createSqlTask(dbRoute, tableLevel);
			StringBuilder sqlBuilder = sqlTask.getSqlBuilder();
			sqlBuilder.append(" INSERT INTO  ");
			sqlBuilder.append(tableName);

			sqlBuilder.append("(");
			// The main task is kept aside for getSqlBuilder, while each group task starts its
			// column list with the primary key and, when one was found, the parent link column.
			if (tableGroup.length() == 0)
				headSqlBuilderTupe = sqlTask;
			else {
				// 分表
				sqlBuilder.append(table.getPrimaryKey().getName());
				sqlBuilder.append(",");
				if (exTableParentColumnValuePair != null) {
					sqlBuilder.append(exTableParentColumnValuePair.getColumn().getName());
					sqlBuilder.append(",");
				}
			}
			dictGroupSql.put(tableGroup, sqlTask);
		}
		// The second pass appends each input column name to its group's task, and an empty group
		// routes to the main task.
		for (IColumnValuePair tuple : inputValues) {
			DbMetadataColumn colum = tuple.getColumn();
			String tableGroup = colum.getTableGroup() != null ? colum.getTableGroup() : ""; // 表名动处理
			StringBuilder sqlBuilder = getSqlBuilder(dictGroupSql, tableGroup, headSqlBuilderTupe).getSqlBuilder();
			sqlBuilder.append(colum.getName());
			sqlBuilder.append(",");
		}
		// Replaces the trailing comma with ") VALUES (" and, for group tables only, binds the
		// primary key and parent link first, so their placeholders line up with the leading column
		// names.
		for (Entry<String, SqlTask> item : dictGroupSql.entrySet()) {
			StringBuilder sql = item.getValue().getSqlBuilder();
			sql.deleteCharAt(sql.length() - 1);
			sql.append(") VALUES (");
			if (item.getKey().length() > 0) {
				// The key value is bound as given, without the column converter, unlike in update.
				item.getValue().addParamter(table.getPrimaryKey().getName(), table.getPrimaryKey().getDbType(), oid.getValue());
				sql.append("?");
				sql.append(",");
				if (exTableParentColumnValuePair != null) {
					DbMetadataColumn column = exTableParentColumnValuePair.getColumn();
					item.getValue().addParamter(column.getName(), column.getDbType(), exTableParentColumnValuePair.getValue());
					sql.append("?");
					sql.append(",");
				}
			}
		}
		// values

		for (IColumnValuePair tuple : inputValues) {
			DbMetadataColumn colum = tuple.getColumn();
			String tableGroup = colum.getTableGroup() != null ? colum.getTableGroup() : "";
			Object value = columnConverter.getColumnDbValue(tuple);

			SqlTask sqlBuilderTupe = getSqlBuilder(dictGroupSql, tableGroup, headSqlBuilderTupe);
			sqlBuilderTupe.addParamter(colum.getName(), colum.getDbType(), value);
			sqlBuilderTupe.getSqlBuilder().append("?,");
		}
		// Example: main inputs A,B and group g input C give "INSERT INTO T(A,B) VALUES (?,?)" and
		// "INSERT INTO T_g(pk,parent,C) VALUES (?,?,?)".
		for (Entry<String, SqlTask> item : dictGroupSql.entrySet()) {
			StringBuilder sql = item.getValue().getSqlBuilder();
			sql.deleteCharAt(sql.length() - 1);
			sql.append(")");
		}
		// The tasks come back in HashMap iteration order, not in column or group order.
		return dictGroupSql.values();
	}

	public static boolean getExTableHaveRelitionField() {
		return true;
	}

	/**
	 * 数据更新修改
	 * 
	 * @param dbRoute
	 *            数据库路由对象
	 * @param table
	 *            要修改的表信息
	 * @param inputValues
	 *            列值对集合
	 * @param oid
	 *            主键值对
	 * @param originalVersion
	 *            原始版本
	 * @return sql任务集合
	 */
	public static final Collection<SqlTask> update(DBRoute dbRoute, DbMetadataTable table, IColumnValuePair[] inputValues,
			IColumnValuePair oid, IColumnValuePair originalVersion) {
		SqlTask headSqlBuilderTupe = null;
		Map<String, SqlTask> dictGroupSql = new HashMap<String, SqlTask>();

		TableColumnConverterContainer columnConverter = getTableConverter(table);
		// Optimistic versioning: a stored version of 5 yields SET ver=6 on the main table and
		// WHERE ... AND ver=5, and the caller's originalVersion pair is changed to 6. The (int)
		// cast requires the converted value to be an Integer. If inputValues already holds the
		// version column, the caller's pair is kept and the incremented pair is not added.
		DbMetadataColumn versionColumn = table.getVersionColumn();
		int originalVersionValue = 0;
		if (versionColumn != null) {
			assert (originalVersion != null);
			originalVersionValue = (int) columnConverter.getColumnDbValue(originalVersion);
			originalVersion.setValue(originalVersionValue + 1);
			inputValues = TryAddColumnValuePair(inputValues, originalVersion);

		}

		int tableLevel = getTableLevel(table);
		// Unlike insert, tasks are only created for groups that have at least one input column, so
		// group tables with no changed column get no UPDATE.
		for (IColumnValuePair tuple : inputValues) {
			String tableGroup = tuple.getColumn().getTableGroup() != null ? tuple.getColumn().getTableGroup() : ""; // 表名动处理

			if ((tableGroup.equals("") && headSqlBuilderTupe != null) || dictGroupSql.keySet().contains(tableGroup) // 表创建过了
			)
				continue;

			String tableName = getTableNameWithGroup(table.getName(), tableGroup); // 表名动处理

			SqlTask sqlTask = createSqlTask(dbRoute, tableLevel);
			StringBuilder sb = sqlTask.getSqlBuilder();
			sb.append(" UPDATE ");
			sb.append(tableName);
			sb.append(" SET ");
			if (tableGroup.length() == 0)
				headSqlBuilderTupe = sqlTask;
			dictGroupSql.put(tableGroup, sqlTask);
		}
		for (IColumnValuePair tuple : inputValues) {
			DbMetadataColumn colum = tuple.getColumn();
			String tableGroup = colum.getTableGroup() != null ? colum.getTableGroup() : ""; // 表名动处理

			Object value = columnConverter.getColumnDbValue(tuple);
			SqlTask sqlTask = getSqlBuilder(dictGroupSql, tableGroup, headSqlBuilderTupe);
			sqlTask.addParamter(colum.getName(), colum.getDbType(), value);

			StringBuilder sb = sqlTask.getSqlBuilder();

			sb.append(colum.getName());
			sb.append("=");

			sb.append("?");
			sb.append(",");
		}
		// Each statement is keyed by the converted primary key, and only the main-table statement
		// (empty key) also checks the version.
		for (Entry<String, SqlTask> item : dictGroupSql.entrySet()) {
			StringBuilder sql = item.getValue().getSqlBuilder();
			sql.deleteCharAt(sql.length() - 1);
			item.getValue().addParamter("OID", table.getPrimaryKey().getDbType(), columnConverter.getColumnDbValue(oid));
			sql.append(" WHERE " + table.getPrimaryKey().getName() + "=?");
			if (versionColumn != null && StringUtils.isEmpty(item.getKey())) {
				item.getValue().addParamter("originalVersion", versionColumn.getDbType(), originalVersionValue);
				sql.append(" AND " + versionColumn.getName() + "=?");

			}
		}
		return dictGroupSql.values();

	}

	/**
	 * Each id becomes one parameter, with DynamicObject unwrapped to its primary key value. An
	 * empty array yields a single 0 or "" placeholder, chosen by whether the type is a string
	 * type, so SQL built from the list size gets "=?" rather than an empty IN().
	 */
	private static List<SqlParameter> getPKs(Object[] oids, int dbtype) {

		List<SqlParameter> sps = new ArrayList<SqlParameter>(oids.length);
		if (oids.length > 0) {
			for (int i = 0; i < oids.length; i++) {
				sps.add(new SqlParameter(dbtype, oids[i] instanceof DynamicObject ? ((DynamicObject) oids[i]).getPkValue() : oids[i]));
			}
		} else {
			sps.add(new SqlParameter(
					dbtype,
					dbtype != Types.VARCHAR && dbtype != Types.NVARCHAR && dbtype != Types.NCHAR ? Integer.valueOf(0) : ""));
		}
		return sps;
	}

	/**
	 * Joins the ids as single-quoted literals separated by commas, for example '1','2', and gives
	 * '0' when the array is empty.
	 */
	private static String getPkTable0(Object[] oids, int dbtype) {
		StringBuilder sql = new StringBuilder();
		if (oids.length > 0) {
			for (int i = 0; i < oids.length; i++) {
				if (i != 0)
					sql.append(",");
				sql.append("'" + (oids[i] instanceof DynamicObject ? ((DynamicObject) oids[i]).getPkValue() : oids[i]) + "'");

			}
		} else {
			sql.append("'0'");
		}
		return sql.toString();
	}

	protected static String getPkTable(String stype) {
		return " table(fn_StrSplit(@FID, ','," + stype + ")) ";
	}

	/**
	 * 批量删除sql生成
	 * 
	 * @param dbRoute
	 *            数据库路由
	 * @param table
	 *            要删除的表
	 * @param oids
	 *            要删除的主键id数组
	 * @param originalVersions
	 *            原始版本
	 * @return sql任务集合
	 */
	public static final List<SqlTask> delete(DBRoute dbRoute, DbMetadataTable table, Object[] oids, Object[] originalVersions) {
		// One DELETE per group table, each filtered by the same key list; one key gives "pk=?" and
		// three give "pk IN(?,?,?)".
		final int tableLevel = getTableLevel(table);
		List<SqlParameter> pks = getPKs(oids, table.getPrimaryKey().getDbType());
		ArrayList<String> tableGroupList = getTableGroups(table);

		List<SqlTask> tasks = new ArrayList<SqlTask>();
		for (String tableGroup : tableGroupList) {
			String tableName = getTableNameWithGroup(table.getName(), tableGroup); // 表名动处理

			SqlTask sqlTask = createSqlTask(dbRoute, tableLevel);
			// 1. delete sql
			sqlTask.getSqlBuilder().append("DELETE FROM " + tableName + " WHERE ")
					.append(table.getPrimaryKey().getName()).append(inParameter(pks.size()));

			// The same SqlParameter instances are added to every group's task.
			sqlTask.getParameters().addAll(pks);
			tasks.add(sqlTask);
		}
		return tasks;
	}

	/**
	 * 级联删除处理
	 * 
	 * @param dbRoute
	 *            数据库路由
	 * @param tablesSchema
	 *            表元数据集合
	 * @param rootTable
	 *            当前表元数据
	 * @param rootOids
	 *            主键id数组
	 * @return 删除的行数
	 */
	public static int delete(DBRoute dbRoute, Iterable<DbMetadataTable> tablesSchema, DbMetadataTable rootTable, Object[] rootOids) {
		// Every table in tablesSchema is filtered by the root's key list, and each of its group
		// tables gets its own task.
		List<SqlParameter> pks = getPKs(rootOids, rootTable.getPrimaryKey().getDbType());

		Stack<SqlTask> sqllist = new Stack<>();
		for (DbMetadataTable table : tablesSchema) {
			for (String tableGroup : getTableGroups(table)) {
				// delete sql
				SqlTask sqlTask = createSqlTask(dbRoute, 0);
				getDeleteSql(rootTable, table, tableGroup, pks, sqlTask);
				sqllist.push(sqlTask);
			}
		}

		// 逆序执行，先删除后加入的表
		int c = 0;
		// A stack pops the last-pushed task first, so tables are deleted in the reverse of
		// tablesSchema's iteration order. These tasks are executed here, not returned.
		while (!sqllist.isEmpty())
		{
			c += executeSqlStask(sqllist.pop());
		}
		return c;
	}

	/**
	 * Chooses the WHERE clause by how far the current table sits below rootTable, and appends the
	 * root key parameters in each case.
	 */
	private static void getDeleteSql(DbMetadataTable rootTable, DbMetadataTable currentTable, String tableGroup, List<SqlParameter> pks,
			SqlTask sqlTask) {

		// 当前表名
		String currentTableName = getTableNameWithGroup(currentTable.getName(), tableGroup);

		sqlTask.getSqlBuilder().append("DELETE FROM ").append(currentTableName);

		// 上层父表字段
		DbMetadataRelation parentRelation = currentTable.getParentRelation();
		if (parentRelation != null) {
			DbMetadataTable childTable = currentTable;
			String childTableName = currentTable.getName();
			// When the parent is not the root, the next check tells a two-level chain to the root
			// apart from a deeper one.
			if (parentRelation.getParentTable() != rootTable) {
				// 上层父表的父表字段
				if (parentRelation.getParentTable().getParentRelation().getParentTable() == rootTable) {
					childTable = parentRelation.getParentTable(); // 当前表
					childTableName = childTable.getName();

					DbMetadataRelation parentParentRelation = childTable.getParentRelation();

					// Example with child D under parent E under root: "DELETE FROM D WHERE Epk
					// IN(SELECT Epk FROM E WHERE Efk IN(?,?))", where Efk is E's link to the root.
					sqlTask.getSqlBuilder().append(
							String.format(" WHERE %1$s IN(SELECT %1$s FROM %2$s WHERE %3$s %4$s) ", currentTable.getParentRelation()
									.getParentTable().getPrimaryKey().getName(), childTableName, parentParentRelation.getChildColumn().getName(),
									inParameter(pks.size())

							));

					sqlTask.getParameters().addAll(pks);
				} else {
					childTable = parentRelation.getParentTable(); // 当前表
					childTableName = childTable.getName();
					DbMetadataRelation parentParentRelation = childTable.getParentRelation();
					// where xxx in (
					// select xx from xx where xxx in(
					// select xxx from xx where xxx in (@fId)
					// ))
					sqlTask.getSqlBuilder().append(
							String.format(" WHERE %1$s IN(SELECT %1$s FROM %2$s WHERE %3$s IN (SELECT %3$s FROM %4$s WHERE %5$s %6$s)) ", currentTable
									.getParentRelation().getParentTable().getPrimaryKey().getName(), childTableName, parentParentRelation.getChildColumn()
									.getName(), parentParentRelation.getParentTable().getName(), parentParentRelation.getParentTable()
									.getParentRelation().getChildColumn().getName(), inParameter(pks.size())

							));
					sqlTask.getParameters().addAll(pks);

				}
			} else {
				// A direct child of the root is filtered on a column named after the root's
				// primary key.
				sqlTask.getSqlBuilder().append(" WHERE ").append(parentRelation.getParentTable().getPrimaryKey().getName())
						.append(inParameter(pks.size()));
				sqlTask.getParameters().addAll(pks);
			}
		} else {
			// A table with no parent relation is filtered on its own primary key.
			sqlTask.getSqlBuilder().append(" WHERE ").append(currentTable.getPrimaryKey().getName()).append(inParameter(pks.size()));
			sqlTask.getParameters().addAll(pks);
		}
	}

	/**
	 * A new container is built on every call; nothing is cached.
	 */
	public static final TableColumnConverterContainer getTableConverter(DbMetadataTable table) {
		assert (table != null);
		return createTableConverter(table);
	}

	private static TableColumnConverterContainer createTableConverter(DbMetadataTable table) {
		assert (table != null);

		DbMetadataColumnCollection columns = table.getColumns();
		@SuppressWarnings("unchecked")
		IFunction<Object, Object>[] converters = (IFunction<Object, Object>[]) Array.newInstance(IFunction.class, columns.size());
		for (int i = 0; i < columns.size(); i++) {
			converters[i] = getConverter(columns.get(i));
		}
		return new TableColumnConverterContainer(converters);
	}

	/**
	 * Returns the value unchanged, so DATE columns get an identity converter.
	 */
	private static Object DateTimeToDateTime(Object obj) {
		return obj;
	}

	public static Object decode(Object obj) {
		// String.valueOf turns a null value into the text "null" before decoding.
		return Encrypters.decode(String.valueOf(obj));
	}

	public static Object encode(Object obj) {
		return Encrypters.encode(String.valueOf(obj));
	}

	protected static IFunction<Object, Object> getConverter(final DbMetadataColumn col) {

		// Encryption is checked first, so an encrypted column is always encoded whatever its type.
		if (col.getEncrypt()) {
			IFunction<Object, Object> func = new IFunction<Object, Object>() {
				@Override
				public Object apply(Object o) {
					return encode(o);
				}
			};
			return func;

		} else if (col.getClrType() == Date.class) {

			if (col.getDbType() == Types.DATE) {
				IFunction<Object, Object> func = new IFunction<Object, Object>() {
					@Override
					public Object apply(Object o) {
						return DateTimeToDateTime(o);
					}
				};
				return func;
			}

		} else if (col.getClrType() == boolean.class) {

			if (col.getDbType() == Types.CHAR) {
				IFunction<Object, Object> func = new IFunction<Object, Object>() {
					@Override
					public Object apply(Object o) {
						// The cast unboxes the value, so a null value throws NullPointerException;
						// true maps to "1" and false to "0".
						boolean v = (boolean) o;
						if (v)
							return "1";
						return "0";
					}
				};
				return func;
			}
		} else if (col.getClrType() == String.class) {

			if (col.getDbType() == Types.CHAR) {
				IFunction<Object, Object> func = new IFunction<Object, Object>() {
					@Override
					public Object apply(Object o) {
						String v = (String) o;
						// An empty string is stored as a single space in CHAR columns, and null
						// passes through unchanged.
						if ("".equals(v))
							return " ";
						return v;
					}
				};
				return func;
			}
		}
		// Returned when no case matches, for example a Date column whose type is not DATE, or an
		// int column.
		return null;
	}

	private static IColumnValuePair[] TryAddColumnValuePair(IColumnValuePair[] inputValues, IColumnValuePair addpair) {

		// Matching is by column index, and a pair already present wins over addpair.
		int addColumnIndex = addpair.getColumn().getColumnIndex();
		for (int i = 0; i < inputValues.length; i++)
			if (inputValues[i].getColumn().getColumnIndex() == addColumnIndex)
				return inputValues;

		// Copies into an array one slot longer, so the caller's array is not modified.
		IColumnValuePair[] newArray = Arrays.copyOf(inputValues, inputValues.length + 1);
		newArray[newArray.length - 1] = addpair;
		return newArray;
	}

	/**
	 * 级别表
	 * 
	 * @param currentTable
	 */
	public static int getTableLevel(DbMetadataTable currentTable) {

		// Walks up the parent chain, adding one per ancestor: a root gives 1, and a sub-entry
		// under an entry under a root gives 3.
		int i = 1;
		// 上层父表
		DbMetadataRelation parentRelation = currentTable.getParentRelation();
		DbMetadataTable childTable = currentTable;
		while (parentRelation != null) {
			childTable = parentRelation.getParentTable(); // 子表表名赋值

			parentRelation = childTable.getParentRelation();
			i++;
		}
		return i;
	}

	private static ArrayList<String> getTableGroups(DbMetadataTable currentTable) {

		// Groups keep the order of first appearance among the columns, and a null group becomes
		// "".
		ArrayList<String> result = new ArrayList<String>();
		for (DbMetadataColumn column : currentTable.getColumns()) {
			String tableGroup = column.getTableGroup() != null ? column.getTableGroup() : "";
			if (!result.contains(tableGroup)) {
				result.add(tableGroup);
			}
		}
		return result;
	}

	/**
	 * 根据表组动态生成表名
	 * 
	 * @param tableName
	 * @param tableGroup
	 * @return
	 */
	public static String getTableNameWithGroup(String tableName, String tableGroup) {
		// Example: table "T" with group "G" gives "T_G", and a null or empty group keeps "T".
		if (StringUtils.isEmpty(tableGroup))
			return tableName;
		return tableName + "_" + tableGroup;
	}

	private static SqlTask getSqlBuilder(Map<String, SqlTask> dictGroupSql, String tableGroup, SqlTask headSqlBuilderTupe) {
		// The main task can be null in update when no input column belongs to the main table.
		if (StringUtils.isEmpty(tableGroup))
			return headSqlBuilderTupe;
		return dictGroupSql.get(tableGroup);
	}

	private static int executeSqlStask(SqlTask sqlTask) {
		return sqlTask.execute();
	}

	// 按参数个数缓存生成的 IN 条件片段
	private static Map<Integer, String> inParameterMap = new ConcurrentHashMap<>();

	private static String inParameter(int count) {
		// Example: 0 gives " IN()", 1 gives "=?", and 3 gives " IN(?,?,?)".
		return inParameterMap.computeIfAbsent(count, c -> {
			if (c.intValue() == 0)
				return " IN()";
			if (c.intValue() == 1)
				return "=?";
			StringBuilder sb = new StringBuilder();
			sb.append(" IN(");
			for (int i = 0; i < c.intValue(); i++) {
				if (i > 0)
					sb.append(',');
				sb.append('?');
			}
			sb.append(')');
			return sb.toString();
		});
	}

}
