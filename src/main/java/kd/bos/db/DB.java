/*
 * Static facade over a swappable database implementation. Each query, update or metadata call
 * opens a trace span and an audit record, tags them with the route, SQL and parameters, delegates
 * to the implementation returned by getImpl, and closes the span in a finally block. The default
 * implementation is chosen from the xdb.enable setting when the class loads and is replaced when
 * that configuration key changes. A per-thread override set by __call takes precedence over the
 * default. Whenever the resolved implementation is DBImplX, sharding configuration is loaded
 * before it is used.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.algo.DataSet;
import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.db.extract.ExtractQuery;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.QueryTimeout;

/**
 * 数据库操作类
 */
public final class DB {

	public static final String tracer_type = "DB";
	public static final String tracer_dogetconnection = "dogetconnection";
	public static final String audit_name = "db_cost";

	public static final String tracer_parameter = "parameter";
	/*
	 * 全局表的表名
	 */
	private static final String id_global_table = "__global__";

	
	private static final String tracer_algokey = "algo";
	private static final String tracer_dbroutekey = "route";
	private static final String tracer_sql = "sql";
	private static final String tracer_option = "option";
	final static String tracer_con = "con";
	final static String tracer_getconnection = "getconnection";
	final static String tracer_result_handle = "result_handle";

	/*
	 * 默认实现, 随xdb开关切换
	 */
	private static DBImplBase defaultImpl;

	/*
	 * xdb开关的配置项
	 */
	public static final String xdb_enable = "xdb.enable";
	
	static {
		// Boolean.getBoolean reads the JVM system property, so the initial choice is xdb only when
		// that property equals "true", ignoring case.
		defaultImpl = getDefaultImplInstance(Boolean.getBoolean(xdb_enable));
		ConfigurationUtil.observeChange(xdb_enable, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				// newValue is stringified first, so a null value becomes "null" and, like any
				// value other than "true" (ignoring case), selects the non-xdb implementation.
				defaultImpl = getDefaultImplInstance(Boolean.valueOf(String.valueOf(newValue)));
			}
		});
	}

	/**
	 * Any failure, including an Error, is printed and rethrown unchecked; during the static
	 * initializer this makes class initialization of DB fail.
	 */
	private static DBImplBase getDefaultImplInstance(boolean xdb) {
		try {
			return xdb ? DBImplX.getInstance() : DBImpl.getInstance();
		} catch (Throwable e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/*
	 * 线程级别的实现, 用来支持__call机制.
	 */
	private static final ThreadLocal<DBImplBase> thImpl = new ThreadLocal<DBImplBase>();

	/**
	 * A thread override installed by __call wins over defaultImpl. The sharding load runs on every
	 * call that resolves to DBImplX, so each facade method triggers it.
	 */
	private static DBImplBase getImpl() {
		DBImplBase threadDB = thImpl.get();
		DBImplBase ret = threadDB == null ? defaultImpl : threadDB;
		if (ret instanceof DBImplX) { // 加载sharding规则
			ShardingManager.get().loadConfigs(false);
		}
		return ret;
	}
	
	/*
	 * 设置当前实现的accessible标志
	 */
	public static void __setAccessible(boolean accessible) {
		DBImplBase impl = getImpl();
		impl.setAccessible(accessible);
	}

	/*
	 * 在指定的实现(xdb或非xdb)下执行callable, 必要时临时切换线程级别的实现
	 */
	public static <T> T __call(boolean xdb, Callable<T> callable) throws Exception {
		// When the resolved implementation is already of the requested kind, the callable runs
		// directly and thImpl is left untouched; for example, xdb=true while defaultImpl is a
		// DBImplX.
		DBImplBase curImpl = getImpl();
		if (xdb) {
			if (curImpl instanceof DBImplX) {
				return callable.call();
			}
		} else {
			if (curImpl instanceof DBImpl) {
				return callable.call();
			}
		}
		// The previous override is saved so nested __call invocations restore it. When there was
		// none, the entry is removed so later calls on this thread fall back to defaultImpl.
		DBImplBase oldImpl = thImpl.get();
		DBImplBase newImpl = getDefaultImplInstance(xdb);
		thImpl.set(newImpl);
		try {
			return callable.call();
		} finally {
			if (oldImpl == null) {
				thImpl.remove();
			} else {
				thImpl.set(oldImpl);
			}
		}
	}
	
	/**
	 * Reads the system property directly, so the result can differ from the implementation getImpl
	 * returns after a configuration change or inside __call.
	 */
	public static boolean isXDBEnable() {
		return Boolean.getBoolean(xdb_enable);
	}

	public static void setSqlOut(boolean sqlOut) {
		getImpl().setSqlOut(sqlOut);
	}

	public static boolean isSqlOut() {
		return getImpl().isSqlOut();
	}

	public static void setSplittingReadEnable(boolean enable) {
		getImpl().setSplittingReadEnable(enable);
	}

	public static boolean isSplittingReadEnable() {
		return getImpl().isSplittingReadEnable();
	}

	public static boolean isSplittingReadOnlyFirst() {
		return getImpl().isSplittingReadOnlyFirst();
	}

	public static void setSqlLogger(SqlLogger sqlLogger) {
		getImpl().setSqlLogger(sqlLogger);
	}

	public static QueryTimeout timeout(int seconds) {
		return getImpl().timeout(seconds);
	}

	/*
	 * 获取DBType
	 */
	public static DBType getDBType(DBRoute dbRoute) {

		// The connection is closed by try-with-resources on every path, including the
		// unsupported-type throw.
		try (Connection con = TX.getConnection(dbRoute.getRouteKey(), false)) {
			// The lowercased product name is matched by substring in this order, so the first
			// match wins; for example "MariaDB" becomes "mariadb", misses "dm" and maps to MySQL.
			String dbType = con.getMetaData().getDatabaseProductName().toLowerCase();
			if (dbType.indexOf("dm") != -1) {
				return DBType.DM;
			} else if (dbType.indexOf("mysql") != -1 || dbType.indexOf("mariadb") != -1) {
				return DBType.MySQL;
			} else if (dbType.indexOf("oracle") != -1) {
				return DBType.Oracle;
			} else if (dbType.indexOf("postgresql") != -1) {
				return DBType.PostgreSQL;
			} else if (dbType.indexOf("sqlserver") != -1) {
				return DBType.SQLServer;
			} else {
				throw new RuntimeException("不支持数据库类型: " + dbType);
			}
		} catch (Exception e) {
			// Every failure, including the unsupported-type RuntimeException above, is wrapped as
			// a KDException with the sQL error code.
			throw new KDException(e, BosErrorCode.sQL, e.getMessage());
		}

	}

	/**
	 * 获取表格主键的名字.
	 * 
	 * @param route
	 * @param tableName
	 * @return
	 */
	public static List<String> getPrimaryKeys(DBRoute route, String tableName) {
		// The span is created before the audit. The try-with-resources closes the audit before the
		// finally block runs, so the span's lifetime covers the audit's close.
		TraceSpan ts = Tracer.create(tracer_type, "query");
		try (
				Auditable audit = Audit.audit(audit_name, "getPrimaryKeys", tableName)
				){
			ts.addTag(tracer_dbroutekey, DBRoute.getRouteKey(route));
			ts.addTag(tracer_sql, "getPrimaryKeys: " + tableName);
			// The span is passed down so the implementation can add its own tags to it.
			return DB.getImpl().getPrimaryKeys(route, tableName, ts);
		}finally {
			if(ts!=null) {
				ts.close();
			}
		}
	}

	public static <T> T query(DBRoute dbRoute, String sql, ResultSetHandler<T> rh) {
		// A null params array means no bound parameters; traceParameter skips tagging when params
		// is null.
		return query(dbRoute, sql, null, rh);
	}

	public static <T> T query(DBRoute dbRoute, String sql, Object[] params, ResultSetHandler<T> rh) {
		TraceSpan ts = Tracer.create(tracer_type, "query");
		try (
				Auditable audit = Audit.audit(audit_name, "query", sql)
				){
			ts.addTag(tracer_dbroutekey, DBRoute.getRouteKey(dbRoute));
			ts.addTag(tracer_sql, sql);
			traceParameter(ts, params);
			return getImpl().query(dbRoute, sql, params, rh, ts);
		}finally {
			if(ts!=null) {
				ts.close();
			}
		}
	}

	/**
	 * @param algoKey 算法名
	 * @param dbRoute
	 * @param sql
	 * @return
	 */
	public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql) {
		return queryDataSet(algoKey, dbRoute, sql, null, null, null);
	}

	public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params) {
		return queryDataSet(algoKey, dbRoute, sql, params, null, null);
	}

	/**
	 * Package-private; callers outside the package reach it through DBExt. The public overloads
	 * pass null for srcp and queryMeta.
	 */
	static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params,
			SplittingReadConnectionProvider srcp, QueryMeta queryMeta) {
		TraceSpan ts = Tracer.create(tracer_type, "queryDataSet");
		try (
				Auditable audit = Audit.audit(audit_name, "queryDataSet", sql)
				){
			// The tag value is the fixed string "algo"; the algoKey argument is passed only to the
			// implementation.
			ts.addTag(tracer_algokey, "algo");
			ts.addTag(tracer_dbroutekey, DBRoute.getRouteKey(dbRoute));
			ts.addTag(tracer_sql, sql);
			traceParameter(ts, params);
			return getImpl().queryDataSet(algoKey, dbRoute, sql, params, srcp, queryMeta, ts);
		}finally {
			if(ts!=null) {
				ts.close();
			}
		}
	}

	static PeekingDataSet queryPeekingDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params,
			int peekingSize, SplittingReadConnectionProvider srcp, QueryMeta queryMeta) {
		TraceSpan ts = Tracer.create(tracer_type, "queryPeekingDataSet");
		try (
				Auditable audit = Audit.audit(audit_name, "queryPeekingDataSet", sql)
				){
			ts.addTag(tracer_algokey, "algo");
			ts.addTag(tracer_dbroutekey, DBRoute.getRouteKey(dbRoute));
			ts.addTag(tracer_sql, sql);
			traceParameter(ts, params);
			// peekingSize is recorded as an option tag; the implementation receives it unchanged.
			ts.addTag(tracer_option, "peekingSize=" + peekingSize);
			return getImpl().queryPeekingDataSet(algoKey, dbRoute, sql, params, peekingSize, srcp, queryMeta, ts);
		}finally {
			if(ts!=null) {
				ts.close();
			}
		}
	}

	public static List<ExtractQuery> extractQuery(DBRoute dbRoute, String sql, Object[] params) throws SQLException {
		TraceSpan ts = Tracer.create(tracer_type, "extractQuery");
		try (
				Auditable audit = Audit.audit(audit_name, "extractQuery", sql)
				){
			ts.addTag(tracer_algokey, "algo");
			ts.addTag(tracer_dbroutekey, DBRoute.getRouteKey(dbRoute));
			ts.addTag(tracer_sql, sql);
			traceParameter(ts, params);
			return getImpl().extractQuery(dbRoute, sql, params, ts);
		}finally {
			if(ts!=null) {
				ts.close();
			}
		}
	}

	public static int update(DBRoute dbRoute, String sql) {
		return update(dbRoute, sql, null);
	}

	public static int update(DBRoute dbRoute, String sql, Object[] params) {
		TraceSpan ts = Tracer.create(tracer_type, "update");
		try (
				Auditable audit = Audit.audit(audit_name, "update", sql)
				){
			ts.addTag(tracer_dbroutekey, DBRoute.getRouteKey(dbRoute));
			ts.addTag(tracer_sql, sql);
			traceParameter(ts, params);
			return getImpl().update(dbRoute, sql, params, ts);
		}finally {
			if(ts!=null) {
				ts.close();
			}
		}
	}

	public static boolean execute(DBRoute dbRoute, String sql) {
		return execute(dbRoute, sql, null);
	}

	public static boolean execute(DBRoute dbRoute, String sql, Object[] params) {
		TraceSpan ts = Tracer.create(tracer_type, "execute");
		try (
				Auditable audit = Audit.audit(audit_name, "execute", sql)
				){
			ts.addTag(tracer_dbroutekey, DBRoute.getRouteKey(dbRoute));
			ts.addTag(tracer_sql, sql);
			traceParameter(ts, params);
			return getImpl().execute(dbRoute, sql, params, ts);
		}finally {
			if(ts!=null) {
				ts.close();
			}
		}
	}

	public static int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList) {
		TraceSpan ts = Tracer.create(tracer_type, "executeBatch");
		try (
				Auditable audit = Audit.audit(audit_name, "executeBatch", sql)
				){
			// A null list is counted as batch size 0 and is still passed to the implementation as
			// null.
			int peekingSize = paramsList == null ? 0 : paramsList.size();
			ts.addTag(tracer_dbroutekey, DBRoute.getRouteKey(dbRoute));
			ts.addTag(tracer_sql, sql);
			ts.addTag(tracer_option, "batchSize=" + peekingSize);
			// The tracing checks are repeated here so the toArray copy is made only when
			// parameters would actually be tagged.
			if (peekingSize > 0 && Tracer.isTracing() && TraceConfig.isTypeEnable(tracer_type)
					&& TraceConfig.isTagEnable(tracer_type, tracer_parameter)) {
				// Each element is an Object[] row, and deepToString renders nested rows; for
				// example, rows {1,"a"} and {2,"b"} are tagged as "[1, a], [2, b]".
				Object[] param = paramsList.toArray();
				traceParameter(ts, param);
			}
			return getImpl().executeBatch(dbRoute, sql, paramsList, ts);
		}finally {
			if(ts!=null) {
				ts.close();
			}
		}
	}

	/**
	 * Unlike the other operations, neither the span nor the audit is closed here; both are handed
	 * to prepareBatch along with the returned batch.
	 */
	public static PreparedBatch prepareBatch(DBRoute dbRoute, String sql) {
		TraceSpan ts = Tracer.create(tracer_type, "prepareBatch");
		Auditable audit = Audit.audit(audit_name, "prepareBatch", sql);

		ts.addTag(tracer_dbroutekey, DBRoute.getRouteKey(dbRoute));
		ts.addTag(tracer_sql, sql);
		return getImpl().prepareBatch(dbRoute, sql, ts, audit);
	}

	public static PreparedStatement prepareStatement(DBRoute dbRoute, String sql) {
		TraceSpan ts = Tracer.create(tracer_type, "prepareStatement");
		Auditable audit = Audit.audit(audit_name, "prepareStatement", sql);

		ts.addTag(tracer_dbroutekey, DBRoute.getRouteKey(dbRoute));
		ts.addTag(tracer_sql, sql);
		// Reuses the batch path and returns only its underlying statement, so the span and audit
		// stay open here as well.
		DefaultPreparedBatch preparedBatch = getImpl().prepareBatch(dbRoute, sql, ts, audit);
		return preparedBatch.getPreparedStatement();
	}

	/**
	 * 判断表是否存在
	 * 
	 * @param route
	 * @param tableName
	 * @return
	 */
	public static boolean exitsTable(DBRoute route, String tableName) {
		TraceSpan ts = Tracer.create(tracer_type, "exitsTable");
		try (
				Auditable audit = Audit.audit(audit_name, "exitsTable", tableName)
				){
			ts.addTag(tracer_dbroutekey, DBRoute.getRouteKey(route));
			// The table name goes under the parameter tag rather than the sql tag.
			ts.addTag(tracer_parameter, tableName);
			return getImpl().exitsTable(route, tableName, ts);
		}finally {
			if(ts!=null) {
				ts.close();
			}
		}
	}

	/**
	 * 判断索引是否存在
	 * 
	 * @param dbRoute
	 * @param tableName
	 * @param indexName
	 * @return
	 */
	public static boolean exitsIndex(DBRoute dbRoute, String tableName, String indexName) {
		TraceSpan ts = Tracer.create(tracer_type, "existsIndex");
		try (
				Auditable audit = Audit.audit(audit_name, "existsIndex", tableName)
				){
			ts.addTag(tracer_dbroutekey, DBRoute.getRouteKey(dbRoute));
			// Only the table name is traced and audited; indexName reaches the implementation
			// only.
			ts.addTag(tracer_parameter, tableName);
			return getImpl().existsIndex(dbRoute, tableName, indexName, ts);
		}finally {
			if(ts!=null) {
				ts.close();
			}
		}
	}

	/**
	 * deepToString wraps the output in brackets; if the result is longer than 2 characters, at
	 * least one element was present and the outer brackets are stripped. For example, {5,"x"}
	 * gives "[5, x]", which is tagged as "5, x", while an empty array gives "[]" and adds no tag.
	 */
	private static void traceParameter(TraceSpan ts, Object... params) {
		if (params != null && Tracer.isTracing() && TraceConfig.isTypeEnable(tracer_type)
				&& TraceConfig.isTagEnable(tracer_type, tracer_parameter)) {
			String s = Arrays.deepToString(params);
			if (s.length() > 2) {
				s = s.substring(1, s.length() - 1);
				ts.addTag(tracer_parameter, s);
			}
		}
	}

	public static <T> T callWithDBContext(DBRoute dbRoute, boolean readOnly, Callable<T> callable) throws Exception {
		// This span carries no tags and has no audit record; it is closed whether the callable
		// returns or throws, and any exception propagates.
		TraceSpan ts = Tracer.create(tracer_type, "callWithDBContext");
		try {
			return getImpl().callWithDBContext(dbRoute, readOnly, callable);
		}finally {
			if(ts!=null) {
				ts.close();
			}
		}
	}

	/**
	 * Deprecated int-ID generators that delegate directly, with no tracing or audit.
	 */
	@Deprecated
	public static int genIntId(String name) {
		return getImpl().genIntId(name);
	}

	@Deprecated
	public static int[] genIntIds(String name, int count) {
		return getImpl().genIntIds(name, count);
	}

	public static long genLongId(String name) {
		return getImpl().genLongId(name);
	}

	public static long[] genLongIds(String name, int count) {
		return getImpl().genLongIds(name, count);
	}

	public static String genStringId(String name) {
		return getImpl().genStringId(name);
	}

	public static String[] genStringIds(String name, int count) {
		return getImpl().genStringIds(name, count);
	}

	/**
	 * 基于全局表生成long型ID
	 * 
	 * @return
	 */
	public static long genGlobalLongId() {
		// Uses the shared "__global__" name as the sequence key, so every caller of
		// genGlobalLongId or genGlobalLongIds draws from the same sequence.
		return genLongId(id_global_table);
	}

	/**
	 * 基于全局表批量生成long型ID
	 * 
	 * @param count 结果集的数量
	 * @return
	 */
	public static long[] genGlobalLongIds(int count) {
		return genLongIds(id_global_table, count);
	}

}
