/*
 * Runs SQL for the application through connections handed out by the transaction layer, as a
 * single shared instance. Each public entry point first calls getConnection, which lexes the SQL
 * to decide read versus write and the tables touched, picks a route key, obtains a connection from
 * TX and waits for the sharding runtime. It then hands off to a private query, update,
 * executeBatch or prepareBatch worker that logs, audits, applies a timeout, runs the statement and
 * either closes the resources or defers their closing to the connection's release. Settings come
 * from system properties at construction and are re-read when the configuration changes. IDs come
 * from IDService for the account of the current request, and timeouts can be overridden per thread
 * through a stack of nested scopes.
 */
package kd.bos.db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.audit.sql.ForbidHardSQL;
import kd.bos.audit.sql.SqlAuditor;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.extract.ExtractQuery;
import kd.bos.db.extract.ExtractQueryImpl;
import kd.bos.db.sharding.DBShardingRuntime;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.Propagation;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDExceptionKit;
import kd.bos.id.Base39Coder;
import kd.bos.id.IDService;
import kd.bos.ksql.parser.Lexer;
import kd.bos.ksql.parser.Token;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ManagedThreadFeature;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.ParameterSetter;
import kd.bos.xdb.QueryTimeout;
import kd.bos.xdb.merge.WrapCloseResultSet;

/**
 * Shared implementation behind the package's DB facade; the instance fields hold settings that
 * every thread sees, while the timeout and the account id are kept per thread.
 */
public final class DBImpl extends DBImplBase {
	
	/**
	 * Receives SQL text, SQL timings and thread-context errors; when info logging is off, the SQL
	 * log output goes to standard out instead.
	 */
	private static final Log log = LogFactory.getLog("DB");
	
	/**
	 * Keys of the system properties read in init and watched for changes; each listener re-reads
	 * System.getProperty rather than the value it is passed.
	 */
	final static String db_sql_out = "db.sql.out";
	final static String long_query_time = "db.long_query_time";
	final static String db_splittingread_enable = "db.splittingread.enable";
	final static String db_splittingread_readonlyfirst = "db.splittingread.readonlyfirst";
	final static String query_timeout_seconds = "db.query.timeout";
	/**
	 * Constant 1000 passed to setFetchDirection in the statement setup below; setFetchSize uses
	 * the literal 1000.
	 */
	private static final int fetch_size = 1000;
	
	/**
	 * Returns the instance built while the class is loaded.
	 */
	public static DBImpl getInstance() {
		return self;
	}
	
	/**
	 * Eager instance: building it runs init, which reads the settings and registers the
	 * configuration listeners once for the process.
	 */
	private final static DBImpl self = new DBImpl();
	
	/**
	 * Kept at 2 or above by parseLongQueryTime, defaulting to 5.
	 */
	private int longQueryTime = 5; 
	/**
	 * When true, each SQL run logs its text and parameters before execution and its elapsed
	 * milliseconds after.
	 */
	private boolean enableOutSQL = false;
	private boolean splittingReadEnable = false;
	private boolean splittingReadOnlyFirst = false;
	/**
	 * Optional; when set, it receives the SQL text of each query, update and batch before
	 * execution.
	 */
	private SqlLogger sqlLogger;
	private volatile boolean pmdKnownBroken = false;
	/**
	 * Default statement timeout, used whenever the calling thread has no open timeout scope.
	 */
	private int queryTimeoutSeconds = 300;
	
	/**
	 * Runs init, so the settings come from the system properties at construction.
	 */
	DBImpl() {
		init();
	}
	
	/**
	 * Stores the flag and then runs the same init as the no-argument constructor.
	 */
	DBImpl(boolean pmdKnownBroken) {
		this.pmdKnownBroken = pmdKnownBroken;
		init();
	}
	
	/**
	 * Applies the empty-string setting, then for each setting reads the current system property
	 * and registers a listener that reads it again on change. Boolean.valueOf of an absent
	 * property gives false, so each switch is off unless set.
	 */
	private void init() {
		SpaceAsEmptyString.setupSpaceAsEmptyStringByConfig();
		parseLongQueryTime();
		//配置变化处理，以便可以通过配置发布动态调整。
		ConfigurationUtil.observeChange(long_query_time, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				parseLongQueryTime();
			}
		});
		enableOutSQL = Boolean.valueOf(System.getProperty(db_sql_out));
		ConfigurationUtil.observeChange(db_sql_out, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				enableOutSQL = Boolean.valueOf(System.getProperty(db_sql_out));
			}
		});
		splittingReadEnable = Boolean.valueOf(System.getProperty(db_splittingread_enable));
		ConfigurationUtil.  observeChange(db_splittingread_enable, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				splittingReadEnable = Boolean.valueOf(System.getProperty(db_splittingread_enable));
			}
		});
		splittingReadOnlyFirst = Boolean.valueOf(System.getProperty(db_splittingread_readonlyfirst));
		ConfigurationUtil.  observeChange(db_splittingread_readonlyfirst, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				splittingReadOnlyFirst = Boolean.valueOf(System.getProperty(db_splittingread_readonlyfirst));
			}
		});
		// A non-numeric db.query.timeout value makes Integer.valueOf throw, both here and in the
		// listener.
		queryTimeoutSeconds = Integer.valueOf(System.getProperty(query_timeout_seconds, "300"));
		ConfigurationUtil.observeChange(query_timeout_seconds, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				queryTimeoutSeconds = Integer.valueOf(System.getProperty(query_timeout_seconds, "300"));
			}
		});
	}
	
	/**
	 * Only an all-digit trimmed value is parsed, and anything below 2 falls back to 5. For example
	 * " 10 " gives 10, "1" gives 5, and "-3" or "abc" fail the pattern and give 5. A digit string
	 * too large for int makes parseInt throw.
	 */
	private void parseLongQueryTime() {
		int v = 5;
		String s = System.getProperty(long_query_time, "5").trim();
		if (s.matches("\\d+")) {
			v = Integer.parseInt(s);
		}
		if (v < 2) {
			v = 5;
		}
		longQueryTime = v;
	}
	
	/**
	 * Writes the system property as well, so a later listener callback that re-reads the property
	 * keeps the same value.
	 */
	@Override
	void setSqlOut(boolean sqlOut) {
		System.setProperty(db_sql_out, String.valueOf(sqlOut));
		this.enableOutSQL = sqlOut;
	}
	
	@Override
	boolean isSqlOut() {
		return this.enableOutSQL;
	}
	
	@Override
	void setSplittingReadEnable(boolean splittingReadEnable) {
		System.setProperty(db_splittingread_enable, String.valueOf(splittingReadEnable));
		this.splittingReadEnable = splittingReadEnable;
	}
	
	@Override
	boolean isSplittingReadEnable() {
		return splittingReadEnable;
	}
	
	void setSplittingReadOnlyFirst(boolean splittingReadOnlyFirst) {
		System.setProperty(db_splittingread_readonlyfirst, String.valueOf(splittingReadOnlyFirst));
		this.splittingReadOnlyFirst = splittingReadOnlyFirst;
	}
	
	@Override
	boolean isSplittingReadOnlyFirst() {
		return splittingReadOnlyFirst;
	}
	
	@Override
	void setSqlLogger(SqlLogger sqlLogger) {
		this.sqlLogger = sqlLogger;
	}
	
	/**
	 * A null or empty name returns false without querying. Otherwise the upper-cased name is
	 * looked up in KSQL_USERTABLES, and the result is true when any row comes back.
	 */
	@Override
	boolean exitsTable(final DBRoute dbRoute, final String tableName, final TraceSpan ts) {
		if (tableName == null || tableName.length() == 0) {			
			return false;
		}
		final String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = ?";
		return query(dbRoute, sql, new Object[]{tableName.toUpperCase()}, rs -> rs.next(), ts);
	}
	
	/**
	 * Same check as exitsTable, matching both names upper-cased; only the table name is checked
	 * for null or empty.
	 */
	@Override
	boolean existsIndex(DBRoute dbRoute, String tableName, String indexName, TraceSpan ts) {
		if (tableName == null || tableName.length() == 0) {			
			return false;
		}
		final String sql = "SELECT 1 FROM KSQL_INDEXES  WHERE KSQL_TABNAME = ? and KSQL_INDNAME =?";
		return query(dbRoute, sql, new Object[]{tableName.toUpperCase(), indexName.toUpperCase()}, rs -> rs.next(), ts);
	}
	
	/**
	 * Opens the connection with the text "SELECT 1" so that getSQLInfo sees a read. Non-MySQL
	 * databases are asked through their constraint dictionary, ordered by position. MySQL uses
	 * JDBC metadata, where column 4 is COLUMN_NAME and column 5 is KEY_SEQ; the TreeMap orders by
	 * sequence, so rows (2,"b") and (1,"a") give [a, b]. The connection is closed by
	 * try-with-resources.
	 */
	@Override
	List<String> getPrimaryKeys(DBRoute dbRoute, String table, TraceSpan ts) {
		try (DelegateConnection con = getConnection(dbRoute, "SELECT 1", ts);) {
			if (con.getDBType() != kd.bos.xdb.datasource.DBType.mysql) {
				List<String> ret = new ArrayList<>(1);
				String sql = "/*dialect*/select col.column_name from user_constraints con, user_cons_columns col where con.constraint_name = col.constraint_name and con.constraint_type='P' and col.table_name = ? order by position";
				try (PreparedStatement ps = con.prepareStatement(sql)) {
					ps.setString(1, table.toUpperCase());
					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							ret.add(rs.getString(1));
						}
					}
				}
				return ret;
			}
			Map<Short, String> map = new TreeMap<>();
			try (ResultSet rs = con.getMetaData().getPrimaryKeys("", "", table);) {
				while (rs.next()) {
					map.put(rs.getShort(5), rs.getString(4));
				}
			}
			return new ArrayList<>(map.values());
		} catch(Exception e) {
			throw KDExceptionKit.wrapRuntimeException(e);
		} 
	}
	
	/**
	 * extraction相关的特殊函数
	 */
	public ResultSet queryExtracted(final DBRoute dbRoute, final String sql, final Object[] params, final TraceSpan ts) {
		// Runs the query with close=false, so the statement and result set are closed only when
		// the connection is released; the connection itself is not closed here but is wrapped
		// together with the result set for the caller.
		final DelegateConnection con = getConnection(dbRoute, sql, ts);
		ResultSet ret = query(dbRoute, con, false, sql, rs -> rs, true, params);
		try {
			return new WrapCloseResultSet(ret, con);
		} catch (SQLException e) {
			throw KDExceptionKit.wrapRuntimeException(e);
		}
	}
	
	/**
	 * Uses close=true, so the result set, statement and connection are closed once the handler
	 * returns; the handler must finish reading the result set inside handle.
	 */
	@Override
	<T> T query(final DBRoute dbRoute, final String sql, final Object[] params, final ResultSetHandler<T> rh, final TraceSpan ts) {
		return query(dbRoute, getConnection(dbRoute, sql, ts), true, sql, rh, true, params);
	}
	
	@Override
	int update(final DBRoute dbRoute, final String sql, final Object[] params, final TraceSpan ts) {
		return update(dbRoute, getConnection(dbRoute, sql, ts), true, sql, params);
	}
	
	/**
	 * A null params runs as a plain Statement through an empty list; otherwise it runs as one
	 * parameter set. Returns true if any count is positive, so counts [0] or [-1] give false.
	 */
	@Override
	boolean execute(final DBRoute dbRoute, final String sql, final Object[] params, final TraceSpan ts) {
		final List<Object[]> paramsList;
		if (params != null) {
			paramsList = new ArrayList<>(1);
			paramsList.add(params);
		} else {
			paramsList = Collections.emptyList();
		}
		final int[] uc = executeBatch(dbRoute, sql, paramsList, ts);
		for (int c: uc) {
			if (c > 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Gets a connection for the SQL and closes it after the batch runs (closeConn=true).
	 */
	@Override
	int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList, TraceSpan ts) {
		return executeBatch(dbRoute, getConnection(dbRoute, sql, ts), true, sql, paramsList);
	}
	
	/**
	 * Uses the splitting-read provider's connection when one is given; since getConnection is
	 * skipped in that case, tracing and SQL recording are done here. The query runs with
	 * close=false and without the default conversion because the handler converts with the
	 * supplied QueryMeta. The connection is closed only when the returned DataSet is closed.
	 */
	@Override
	DataSet queryDataSet(String algoKey, final DBRoute dbRoute, final String sql, final Object[] params, final SplittingReadConnectionProvider srcp, QueryMeta queryMeta,final TraceSpan ts) {
		final DelegateConnection con = srcp == null ? getConnection(dbRoute, sql, ts) : (DelegateConnection)srcp.getConnection();
		if (srcp != null) {
			traceConnection(con, false, ts);
			con.addSql(sql);
		}
		DataSet ds = query(dbRoute, con, false, sql, rs->{
			QueryMeta qm = QueryMeta.createOrFixQueryMeta(queryMeta, rs);
			rs = qm.convertResultSet(rs);
			return Algo.create(algoKey).createDataSet(rs, qm.getRowMeta());
		}, false, params);
		ds.addListener(new DataSet.Listener() {

			@Override
			public void afterClosed() {
				try {
					con.close();
				} catch (SQLException e) {
					throw KDExceptionKit.wrapRuntimeException(e);
				}
			}
		});
		return ds;
	}
	
	/**
	 * Reads up to fetchSize rows eagerly into memory and leaves the rest in a DataSet over the
	 * same result set. The connection is closed when that remaining DataSet is closed.
	 */
	@Override
	PeekingDataSet queryPeekingDataSet(String algoKey, final DBRoute dbRoute, final String sql, final Object[] params, final int fetchSize, final SplittingReadConnectionProvider srcp, QueryMeta queryMeta, final TraceSpan ts) {
		final DelegateConnection con = srcp == null ? getConnection(dbRoute, sql, ts) : (DelegateConnection)srcp.getConnection();
		PeekingDataSet ds = query(dbRoute, con, false, sql, rs->{
			QueryMeta qm = QueryMeta.createOrFixQueryMeta(queryMeta, rs);
			rs = qm.convertResultSet(rs);
			List<Object[]> peekingRows = new ArrayList<Object[]>();
			// The test i++<fetchSize comes before rs.next(), so no row is consumed past the limit:
			// with fetchSize 2 and 5 rows, 2 are peeked and 3 stay in the remaining DataSet; with
			// fetchSize 0 nothing is peeked.
			for (int i = 0, cols = rs.getMetaData().getColumnCount(); i++<fetchSize && rs.next();) {
				Object[] row = new Object[cols];
				for (int j=0; j<cols; j++) {
					row[j] = rs.getObject(j+1);
				}
				peekingRows.add(row);
			}
			DataSet remaining = Algo.create(algoKey).createDataSet(rs, qm.getRowMeta());
			return new PeekingDataSet(peekingRows, remaining, algoKey);
		}, false, params);
		ds.getRemaining().addListener(new DataSet.Listener() {
			@Override
			public void afterClosed() {
				try {
					con.close();
				} catch (SQLException e) {
					throw KDExceptionKit.wrapRuntimeException(e);
				}
			}
		});
		return ds;
	}
	
	/**
	 * Runs inside a getconnection trace span and first enforces the thread and access checks. A
	 * null route means DBRoute.other. When the route has per-table keys, the key of the SQL's main
	 * table is used; otherwise the route key is used. Any failure is wrapped as a runtime
	 * exception.
	 */
	private DelegateConnection getConnection(final DBRoute dbRoute, final String sql, final TraceSpan ts) {
		try (TraceSpan tts = Tracer.create("DB", "getconnection")) {
			checkThreadContext(sql);
			try {
				DBRoute fdbRoute = dbRoute;
				if (fdbRoute == null) {
					fdbRoute = DBRoute.other;
				}

				DBImpl.SQLInfo si = getSQLInfo(sql, true);
				String routeKey;
				if (fdbRoute.hasEmptyTableRouteKey()) {
					routeKey = fdbRoute.getRouteKey();
				} else {
					if (si.mainTable != null) {
						routeKey = fdbRoute.getTableRouteKey(si.mainTable);
					} else {
						routeKey = fdbRoute.getRouteKey();
					}
				}
				
				DBShardingRuntime dbShardingRuntime = DBShardingRuntime.get();
				// A connection is asked for as read-only only for a select while the transaction
				// prefers read-only; DDL and DML always count as writes.
				boolean readOnly = !si.writedSQL && TX.isReadOnlyFirst();
				String[] tableNames = si.tables.toArray(new String[si.tables.size()]);
				DelegateConnection con = (DelegateConnection) TX.getConnection(routeKey, readOnly, tableNames);
				// Writes wait until the tables are writable and mark the connection as written.
				// Inside a propagation other than NOT_SUPPORTED, a write to a second database in
				// the same transaction is logged and rejected, and the root transaction is told
				// that its write duration has begun.
				if (si.writedSQL) {
					dbShardingRuntime.waitForWriteable(tableNames);
					con.setWrited(sql);
					con.addSql(sql);
					if (TX.getPropagation() != Propagation.NOT_SUPPORTED) {
						try {
							TX.__checkMultiDBWrited();
						} catch (Exception e) {
							String msg = "一个事务内不能同时写入多个数据库，SQL: " + sql;
							log.error(msg, e);
							throw new RuntimeException(msg, e);
						}
						TX.__getTransRootTXHandle().__beginOfWrittedDuration();
					}
				} else {
					dbShardingRuntime.waitForReadable(tableNames);
					con.addSql(sql);
				}
				
				traceConnection(con, si.writedSQL, ts);
				return con;
			} catch (Exception e) {
				throw KDExceptionKit.wrapRuntimeException(e);
			}
		}

	}
	
	/**
	 * Adds a con tag to the span only when tracing is on and both the DB type and the con tag are
	 * enabled. If the URL cannot be read, the exception message is used in its place.
	 */
	private void traceConnection(DelegateConnection con, boolean writedSQL, TraceSpan ts) {
		if (Tracer.isTracing() && TraceConfig.isTypeEnable("DB") && TraceConfig.isTagEnable("DB", "con")) {
			String url;
			try {
				url = con.getSimpleURL();
			} catch (SQLException e) {
				url = e.getMessage();
			}
			boolean isReadOnlyFirst = TX.isReadOnlyFirst(); 
			String tagValue = "inTX=" + con.inTX()
							+ ", propagation=" + con.getTXPropagation()
							+ ", readOnlyFirst=" + isReadOnlyFirst
							+ ", sql_rw=" + (writedSQL ? "w" : "r")
							+ ", con_rw=" + (con.currentIsUseForReadOnly() ? "r": "rw")
							+ ", url=" + url;
			ts.addTag("con", tagValue);
		}
	}
	
	/**
	 * checkAccessible always runs. The managed-thread check is skipped only when
	 * bos.checkThreadContext is set to something other than "true"; when it is unset or "true", a
	 * thread not created by the managed pools is logged and rejected.
	 */
	private void checkThreadContext(String sql) {
		checkAccessible(sql);
		String str = System.getProperty("bos.checkThreadContext");
		if (str != null && !"true".equals(str)) {
			return;
		}
		if (ManagedThreadFeature.isManaged()) {
			return;
		}
		String msg = "["+Thread.currentThread() + "]请使用线程池(ThreadPools)创建的线程访问数据库:"+sql;
		log.error(msg);
		throw new RuntimeException(msg);
	}
	
	/**
	 * Core read path: it logs, passes the SQL to the SQL logger and audits before executing, uses
	 * a plain Statement when there are no params and a PreparedStatement otherwise, and gives the
	 * handler either the raw execute outcome (ExResultSetHandler) or the first result set. On
	 * failure the result set and statement are closed and the error is rethrown with connection
	 * and SQL context.
	 */
	private <T> T query(DBRoute dbRoute, final DelegateConnection conn, final boolean close, final String sql, final ResultSetHandler<T> rsh,
			final boolean convertResultSet, final Object... params) {
		try {
			boolean rollback = false;
			Statement stmt = null;
			ResultSet rs = null;
			T result = null;
			long ts = 0;
			try {
				if (enableOutSQL) {
					ts = logSQL(dbRoute, conn, sql, params);
				}
				if (sqlLogger != null) {
					sqlLogger.log(sql);
				}
				if (Audit.isEnable()) {
					audit(sql);
				}
				if (params == null || params.length == 0) {
					stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
					stmt.setQueryTimeout(getQueryTimeoutSeconds());
					stmt.setFetchDirection(fetch_size);
					stmt.setFetchSize(1000);
					if (rsh instanceof ExResultSetHandler) {
						boolean firstIsResultSet = stmt.execute(sql);
						try (TraceSpan tts = Tracer.create("DB", "result_handle")) {
							result = (T) ((ExResultSetHandler)rsh).handle(firstIsResultSet, stmt, conn);
						}
					} else {
						stmt.execute(sql);
						rs = stmt.getResultSet();
						try (TraceSpan tts = Tracer.create("DB", "result_handle")) {
							if (convertResultSet) {
								rs = QueryMeta.createOrFixQueryMeta(null, rs).convertResultSet(rs);
							}
							result = rsh.handle(rs);
						}
					}
					// The hard-SQL audit runs only on the parameterless branch, and only after
					// execution has succeeded.
					if (Audit.isEnable()) {
						ForbidHardSQL.audit(sql);
					}
				} else {
					stmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
					stmt.setQueryTimeout(getQueryTimeoutSeconds());
					stmt.setFetchDirection(fetch_size);
					stmt.setFetchSize(1000);
					fillStatement((PreparedStatement)stmt, params);
					if (rsh instanceof ExResultSetHandler) {
						boolean firstIsResultSet = ((PreparedStatement) stmt).execute();
						try (TraceSpan tts = Tracer.create("DB", "result_handle")) {
							result = (T) ((ExResultSetHandler)rsh).handle(firstIsResultSet, stmt, conn);
						}
					} else {
						((PreparedStatement) stmt).execute();
						rs = stmt.getResultSet();
						try (TraceSpan tts = Tracer.create("DB", "result_handle")) {
							if (convertResultSet) {
								rs = QueryMeta.createOrFixQueryMeta(null, rs).convertResultSet(rs);
							}
							result = rsh.handle(rs);
						}
					}
				}
			} catch (Throwable e) {
				// Marks the connection for rollback, which also decides below whether a connection
				// kept open is closed.
				rollback = true;
				try {
					close(rs);
				} finally {
					close(stmt);
				}
				throw rethrow(conn, e, sql, params);
			} finally {
				if (enableOutSQL) {
					logSqlCost(ts);
				}
				// && binds tighter than ||, so this reads close || (NOT_SUPPORTED && rollback):
				// with close=false, a failure under NOT_SUPPORTED still closes and rolls back,
				// while a failure inside a transaction leaves the connection to the transaction.
				if (close || TX.getPropagation() == Propagation.NOT_SUPPORTED && rollback) {
					try {
						close(rs);
					} finally {
						try {
							close(stmt);
						} finally {
							close(conn, rollback);
						}
					}
				} else {
					// Final copies for the lambda; the result set and statement stay open until
					// the connection is released, so a DataSet built over them can keep reading.
					final ResultSet frs = rs;
					final Statement fstmt = stmt;
					addBeforeReleaseListener(conn, sql, ()->{
						try {
							close(frs);
						} finally {
							close(fstmt);
						}
					});
				}
			}
			return result;
		} catch (Throwable e) {
			// Also catches the SQLException built by rethrow and turns it into a runtime
			// exception.
			throw KDExceptionKit.wrapRuntimeException(e);
		}
	}
	
	/**
	 * Write path that mirrors query: the statement is always closed in finally, and the connection
	 * is closed when closeConn is set or on failure under NOT_SUPPORTED. Returns the executeUpdate
	 * row count.
	 */
	private int update(DBRoute dbRoute, final DelegateConnection conn, final boolean closeConn, final String sql, final Object... params) {
		try {
			boolean rollback = false;
			Statement stmt = null;
			int rows = 0;
			long ts = 0;
			try {
				if (enableOutSQL) {
					ts = logSQL(dbRoute, conn, sql, params);
				}
				if (sqlLogger != null) {
					sqlLogger.log(sql);
				}
				if (Audit.isEnable()) {
					audit(sql);
				}
				if (params == null || params.length == 0) {
					stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
					stmt.setQueryTimeout(getQueryTimeoutSeconds());
					rows = stmt.executeUpdate(sql);
					if (Audit.isEnable()) {
						ForbidHardSQL.audit(sql);
					}
				} else {
					stmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
					stmt.setQueryTimeout(getQueryTimeoutSeconds());
					stmt.setFetchDirection(fetch_size);
					stmt.setFetchSize(1000);
					fillStatement((PreparedStatement)stmt, params);
					rows = ((PreparedStatement) stmt).executeUpdate();
				}
			} catch (Throwable e) {
				rollback = true;
				throw rethrow(conn, e, sql, params);
			} finally {
				if (enableOutSQL) {
					logSqlCost(ts);
				}
				try {
					close(stmt);
				} finally {
					if (closeConn || TX.getPropagation() == Propagation.NOT_SUPPORTED && rollback) {
						close(conn, rollback);
					}
				}
			}
			return rows;
		} catch (Throwable e) {
			throw KDExceptionKit.wrapRuntimeException(e);
		}
	}
	
	/**
	 * Gets a connection for the SQL; the returned batch owns it and releases it in its close.
	 */
	@Override
	DefaultPreparedBatch prepareBatch(final DBRoute dbRoute, final String sql, final TraceSpan ts, final Auditable audit) {
		return prepareBatch(dbRoute, getConnection(dbRoute, sql, ts), true, sql, ts, audit);
	}
	
	/**
	 * Returns a batch bound to one prepared statement. Any failing call sets rollback and
	 * commitCurrent clears it, so close rolls back only work that was not committed. The closed
	 * flag makes close run once, and it always closes the audit and the trace span.
	 */
	private DefaultPreparedBatch prepareBatch(final DBRoute dbRoute, final DelegateConnection conn, final boolean closeConn, final String sql, final TraceSpan ts, final Auditable audit) {
		try {
			AtomicBoolean closed = new AtomicBoolean(false);
			try {
				PreparedStatement stmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				stmt.setQueryTimeout(getQueryTimeoutSeconds());
				stmt.setFetchDirection(fetch_size);
				stmt.setFetchSize(1000);
				return new DefaultPreparedBatch(stmt) {
					private boolean rollback = false;
					
					@Override
					public void addBatch() {
						try {
							stmt.addBatch();
						} catch (Throwable e) {
							rollback = true;
							throw KDExceptionKit.wrapRuntimeException(e);
						}
					}
					
					// Logs the SQL without parameters and audits it, then runs the accumulated
					// batch; the hard-SQL audit is not applied here.
					@Override
					public int[] executeBatch() {
						long ts = 0;
						if (enableOutSQL) {
							ts = logSQL(dbRoute, conn, sql, (Object[])null);
						}
						if (sqlLogger != null) {
							sqlLogger.log(sql);
						}
						if (Audit.isEnable()) {
							DBImpl.this.audit(sql);
						}
						try {
							return stmt.executeBatch();
						} catch (Throwable e) {
							rollback = true;
							throw KDExceptionKit.wrapRuntimeException(rethrow(conn, e, sql, (Object[])null));
						} finally {
							if (enableOutSQL) {
								logSqlCost(ts);
							}
						}
					}
					
					// Commits on the connection and clears rollback, so a later close does not
					// roll back work that is already committed.
					@Override
					public void commitCurrent() {
						try {
							conn.commit();
							rollback = false;
						} catch (Throwable e) {
							throw KDExceptionKit.wrapRuntimeException(e);
						}
					}
					
					// Closes the statement first, then the connection under the same rule as the
					// other workers, and sets closed in finally even when closing throws.
					@Override
					public void close() {
						if (!closed.get()) {
							try {
								try {
									stmt.close();
								} finally {
									if (closeConn || TX.getPropagation() == Propagation.NOT_SUPPORTED && rollback) {
										DBImpl.this.close(conn, rollback);
									}
								}
							} catch (Throwable e) {
								throw KDExceptionKit.wrapRuntimeException(e);
							} finally {
								closed.set(true);
								audit.close();
								ts.close();
							}
						}
					}
					
					@Override
					public void setParams(Object[] params) {
						try {
							fillStatement(stmt, params);
						} catch (Throwable e) {
							rollback = true;
							throw KDExceptionKit.wrapRuntimeException(e);
						}
					}

					@Override
					public void setParam(int index, Object param) {
						try {
							fillStatement(stmt, index, param);
						} catch (Throwable e) {
							rollback = true;
							throw KDExceptionKit.wrapRuntimeException(e);
						}
					}
				};
			} catch (Throwable e) {
				// Reached when preparing the statement fails; the connection is closed with
				// rollback when closeConn is set or under NOT_SUPPORTED, and the audit and span
				// are closed because no batch will own them.
				if (!closed.get()) {
					try {
						if (closeConn || TX.getPropagation() == Propagation.NOT_SUPPORTED) {
							close(conn, true);
						}
					} finally {
						audit.close();
						ts.close();
					}
				}
				throw rethrow(conn, e, sql);
			}
		} catch (Throwable e) {
			throw KDExceptionKit.wrapRuntimeException(e);
		}
	}
	
	/**
	 * A null list is rejected. An empty list runs a plain Statement and returns its single update
	 * count, which is -1 for a result-producing statement under JDBC. One parameter set runs as a
	 * single execute, and more than one is bound row by row and sent as one batch.
	 */
	private int[] executeBatch(DBRoute dbRoute, final DelegateConnection conn, final boolean closeConn, final String sql, List<Object[]> paramsList) {
		try {
			if (paramsList == null) {
				throw new IllegalArgumentException("ExecuteBatch's paramsList can not be null.");
			}
			boolean rollback = false;
			Statement stmt = null;
			// Holds the most recently bound parameter set, so an error message shows the row being
			// bound when binding fails, or the last row when the batch itself fails.
			Object[] params = null;
			long ts = 0;
			try {
				if (enableOutSQL) {
					ts = logSQL(dbRoute, conn, sql, paramsList);
				}
				if (sqlLogger != null) {
					sqlLogger.log(sql);
				}
				if (Audit.isEnable()) {
					audit(sql);
				}
				if (paramsList.isEmpty()) {
					stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
					stmt.setQueryTimeout(getQueryTimeoutSeconds());
					stmt.setFetchDirection(fetch_size);
					stmt.setFetchSize(1000);
					stmt.execute(sql);
					if (Audit.isEnable()) {
						ForbidHardSQL.audit(sql);
					}
					return new int[] { stmt.getUpdateCount() };
				} else {
					stmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
					stmt.setQueryTimeout(getQueryTimeoutSeconds());
					stmt.setFetchDirection(fetch_size);
					stmt.setFetchSize(1000);
					int n = paramsList.size(); 
					if (n == 1) {
						params = paramsList.get(0);
						fillStatement((PreparedStatement)stmt, params);
						((PreparedStatement) stmt).execute();
						return new int[] { stmt.getUpdateCount() };
					}
					for (int i = 0; i < n; i++) {
						params = paramsList.get(i);
						fillStatement((PreparedStatement)stmt, params);
						((PreparedStatement) stmt).addBatch();
					}
					return stmt.executeBatch();
				}
			} catch (Throwable e) {
				rollback = true;
				throw rethrow(conn, e, sql, params);
			} finally {
				if (enableOutSQL) {
					logSqlCost(ts);
				}
				try {
					close(stmt);
				} finally {
					if (closeConn || TX.getPropagation() == Propagation.NOT_SUPPORTED && rollback) {
						close(conn, rollback);
					}
				}
			}
		} catch (Throwable e) {
			throw KDExceptionKit.wrapRuntimeException(e);
		}
	}
	
	/**
	 * Calls the callable directly; the route and readOnly arguments are not used here.
	 */
	@Override
	<T> T callWithDBContext(DBRoute dbRoute, boolean readOnly, Callable<T> callable) throws Exception {
		return callable.call();
	}
	
	/**
	 * Builds a SQLException without throwing it; callers throw the result. The message joins
	 * tenant@route, user@ip:port/schema, the cause message (empty when null), the SQL and the
	 * parameters, for example "Parameters: [1, a]" for {1, "a"}, or "[]" when no parameter array
	 * is passed.
	 */
	protected Throwable rethrow(DelegateConnection conn, Throwable cause, String sql, Object ... params) {
		String causeMessage = cause == null ? "" : cause.getMessage();
		if (causeMessage == null) {
			causeMessage = "";
		}
		DBConfig dbconfig = conn.getDBConfig();
		String dbMsg = "[" + dbconfig.getTenantId() + "@" + dbconfig.getRouteKey() + ", " + dbconfig.getUser() + "@" + dbconfig.getIp() + ":" + dbconfig.getPort() + "/" + dbconfig.getSchema() + "] ";
		StringBuffer msg = new StringBuffer(dbMsg + causeMessage);
		msg.append(", SQL: ");
		msg.append(sql);
		msg.append(" Parameters: ");
		if (params == null) {
			msg.append("[]");
		} else {
			msg.append(Arrays.deepToString(params));
		}
		
		return new SQLException(msg.toString(), cause);
    }
	
	/**
	 * Index is zero-based and the JDBC position is index+1. A SqlParameter binds itself, other
	 * non-null values go through ParameterSetter with the position, value and type added to any
	 * error, and null is bound as a null.
	 */
	private void fillStatement(PreparedStatement stmt, int index, Object param) throws SQLException {
		if (param instanceof SqlParameter) {
			((SqlParameter) param).setValue(stmt, index+1);
		} else if (param != null) {
			try {
				ParameterSetter.set(stmt, param, index+1);
			} catch (java.sql.SQLException e) {
				String msg = "ParameterSetter.set error: pos="+(index+1)+",value="+param+", type="+param.getClass().getName();
				throw new SQLException(msg, e);
			}
		} else {
			stmt.setNull(index+1, 12); //Types.VARCHAR
		}
	}
	
	/**
	 * Binds params[i] at JDBC position i+1 in order.
	 */
	private void fillStatement(PreparedStatement stmt, Object[] params) throws SQLException {
		for (int i = 0; i < params.length; i++) {
			Object param = params[i];
			fillStatement(stmt, i, params[i]);
		}
	}
	
	/**
	 * Records the SQL as still running and registers the closer to run before the connection is
	 * released; with a null connection nothing is registered.
	 */
	private void addBeforeReleaseListener(DelegateConnection conn, String sql, AutoCloseable beforeReleaseListener) {
		if (conn != null) {
			conn.addCloseLaterExecutedSql(sql);
			conn.addBeforeReleaseListener(beforeReleaseListener);
		}
	}
	
	/**
	 * Passes the rollback decision to the connection's own close; null is ignored.
	 */
	private void close(DelegateConnection conn, boolean shouldRollback) throws SQLException {
		if (conn != null) {
			conn.close(shouldRollback);
		}
	}
	
	/**
	 * Skips null and already-closed result sets, so closing twice along the failure and finally
	 * paths does no harm.
	 */
	private void close(ResultSet rs) throws SQLException {
		if (rs != null && !rs.isClosed()) {
			rs.close();
		}
	}
	
	private void close(Statement stmt) throws SQLException {
		if (stmt != null && !stmt.isClosed()) {
			stmt.close();
		}
	}
	
	/**
	 * Table names are lowercased; writedSQL starts true, so any statement not classified as a
	 * select counts as a write.
	 */
	private static class SQLInfo {
		String mainTable;
		Set<String> tables = new HashSet<>();
		boolean writedSQL = true;
		boolean isDDL = false;
	}
	
	/**
	 * The first token sets the kind: update, delete and insert are writes, select is a read, and
	 * anything else is DDL and a write. With withMainTable set, it finds the main table; for
	 * example "SELECT a FROM [T_X] x JOIN t_y" gives mainTable t_x, tables {t_x, t_y} and
	 * writedSQL false, while "create table ..." gives no tables.
	 */
	private static SQLInfo getSQLInfo(String sql, boolean withMainTable) {
		try {
			SQLInfo ret = new SQLInfo();
			ret.writedSQL = true;
			Lexer lexer = new Lexer(sql, true);
			Token t = lexer.next();
			String cmd = t.value.toLowerCase();
			switch (cmd) {
			case "update":
			case "delete":
			case "insert":
				ret.isDDL = false;
				break;
			case "select":
				ret.isDDL = false;
				ret.writedSQL = false;
				break;
			default:
				ret.isDDL = true;
				break;
			}
			
			if (withMainTable) {
				switch (cmd) {
				case "insert":
					t = lexer.next();
					if ("into".equals(t.value.toLowerCase())) {
						ret.mainTable = unwrapTableName(lexer.next().getOrgValue().toLowerCase());
						ret.tables.add(ret.mainTable);
					}
					break;
				case "update":
					ret.mainTable = unwrapTableName(lexer.next().getOrgValue().toLowerCase());
					ret.tables.add(ret.mainTable);
					break;
				// "delete from t_a" takes the name after from; "delete t_a where ..." takes the
				// first token that is not * as the table. Scanning stops at a token of type 12.
				case "delete":
					for (;;) {
						t = lexer.next();
						if (t.type == 3 && "from".equals(t.value.toLowerCase())) {
							ret.mainTable = unwrapTableName(lexer.next().getOrgValue().toLowerCase());
							ret.tables.add(ret.mainTable);
							break;
						} else {
							String tableName = t.getOrgValue().toLowerCase();
							if (!"*".equals(tableName)) {
								ret.mainTable = unwrapTableName(tableName);
								ret.tables.add(ret.mainTable);
								break;
							}
						}
						if (t.type == 12) {
							break;
						}
					}
					break;
				// Every from reassigns mainTable, so with nested queries the last from scanned
				// decides the main table; each join adds its table. Scanning ends at a token of
				// type 12.
				case "select":
					for (;;) {
						t = lexer.next();
						if (t.type == 3) {
							String lv = t.value.toLowerCase();
							if ("from".equals(lv)) {
								ret.mainTable = unwrapTableName(lexer.next().getOrgValue().toLowerCase());
								ret.tables.add(ret.mainTable);
							} else if ("join".equals(lv)) {
								ret.tables.add(unwrapTableName(lexer.next().getOrgValue().toLowerCase()));
							}
						}
						if (t.type == 12) {
							break;
						}
					}
					break;
				}
			}
			return ret;
		} catch (Exception e) {
			throw KDExceptionKit.wrapRuntimeException(e);
		}
		
	}
	
	/**
	 * "[t_x]" becomes "t_x" by dropping the first and last characters and trimming; an empty name
	 * makes charAt throw.
	 */
	private static String unwrapTableName(String tableName) {
		if (tableName.charAt(0) == '[') {
			tableName = tableName.substring(1, tableName.length()-1).trim();
		}
		return tableName;
	}
	
	/**
	 * Header lines show the requested route key (other when null), the connection's route key and
	 * the connection id, followed by the SQL and up to 200 parameter values. Returns the start
	 * time that logSqlCost later subtracts.
	 */
	private long logSQL(final DBRoute dbRoute, final DelegateConnection con, final String sql, final Object[] params) {
		long ts = System.currentTimeMillis();
		StringBuilder msg = new StringBuilder("----sql@"+(dbRoute == null ? DBRoute.other : dbRoute).getRouteKey()+"->"+con.getRouteKey()+"#con"+con.id()+"----\r\n"+sql);
		if (params != null && params.length > 0) {
			String pmsg = "\r\n"+toParameterString(params);
			msg.append(pmsg);
		}
		msg.append("\r\n");
		if (log.isInfoEnabled()) {
			log.info(msg.toString());
		} else {
			System.out.println(Thread.currentThread() + " " + msg.toString());
		}
		return ts;
	}
	
	/**
	 * With 50 parameter rows, 20 are printed followed by "...(50)"; since the count is checked
	 * after each row, exactly 20 rows still get the "...(20)" marker.
	 */
	private long logSQL(final DBRoute dbRoute, final DelegateConnection con, final String sql, final List<Object[]> paramsList) {
		long ts = System.currentTimeMillis();
		StringBuilder msg = new StringBuilder("----sql@"+(dbRoute == null ? DBRoute.other : dbRoute).getRouteKey()+"->"+con.getRouteKey()+"#con"+con.id()+"----:\r\n"+sql);
		if (paramsList != null && paramsList.size()>0) {
			// at most 20 parameter rows are logged
			int i = 0;
			for (Object[] params : paramsList) {
				if (params != null && params.length > 0) {
					String pmsg = "\r\n"+toParameterString(params);
					msg.append(pmsg);
				}
				if (++i == 20) {
					msg.append("\r\n...("+paramsList.size()+")");
					break;
				}
			}
		}
		msg.append("\r\n");
		if (log.isInfoEnabled()) {
			log.info(msg.toString());
		} else {
			System.out.println(Thread.currentThread() + " " + msg.toString());
		}
		return ts;
	}
	
	/**
	 * Joins at most 200 values with commas; for 250 values it prints the first 200 followed by
	 * "...(250)".
	 */
	private String toParameterString(Object[] params) {
		if (params == null || params.length == 0) {
			return "";
		}
		int len = Math.min(200, params.length);
		StringBuilder s = new StringBuilder(len*8);
		for (int i=0; i < len; i++) {
			if (i > 0) {
				s.append(",");
			}
			s.append(params[i]);
		}
		if (len < params.length) {
			s.append("...("+params.length+")");
		}
		return s.toString();
	}
	
	/**
	 * Elapsed time is wall-clock milliseconds since the start time returned by logSQL.
	 */
	private void logSqlCost(long ts) {
		long ms = System.currentTimeMillis()-ts;
		String msg = "----"+ms+"ms----";
		if (log.isInfoEnabled()) {
			log.info(msg);
		} else {
			System.out.println(Thread.currentThread() + " " + msg);
		}
	}
	
	private void audit(String sql) {
		SqlAuditor.auditAll(sql);
	}
	
	/**
	 * Only long and string IDs are supported; the int variants always throw.
	 */
	@Override
	int genIntId(String tableName) {
		throw new UnsupportedOperationException("不支持genIntId，请用genLongId。");
	}
	
	@Override
	int[] genIntIds(String tableName, int count) {
		throw new UnsupportedOperationException("不支持genIntIds，请用genLongIds。");
	}
	
	/**
	 * The ID is scoped by the current thread's account id and the table name.
	 */
	@Override
	long genLongId(String tableName) {
		return IDService.get().genLongId(thAccountId.get(), tableName);
	}
	
	@Override
	long[] genLongIds(String tableName, int count) {
		return IDService.get().genLongIds(thAccountId.get(), tableName, count);
	}
	
	@Override
	String genStringId(String tableName) {
		return Base39Coder.toString(genLongId(tableName));
	}
	
	/**
	 * Encodes each long ID with Base39Coder into an array of length count, in the same order.
	 */
	@Override
	String[] genStringIds(String tableName, int count) {
		long[] ids = genLongIds(tableName, count);
		String[] ret = new String[count];
		int i=0;
		for (long id: ids) {
			ret[i++] = Base39Coder.toString(id);
		}
		return ret;
	}
	
	/**
	 * Per-thread account id, computed reflectively as RequestContext.get().getAccountId(); an
	 * InvocationTargetException is unwrapped so the real cause propagates.
	 */
	private ThreadLocal<String> thAccountId = ThreadLocals.create(new Supplier<String>() {

		@Override
		public String get() {
			try {
				return (String)getAccountId.invoke(DBImpl.get.invoke(null));
			} catch (InvocationTargetException e) {
				throw KDExceptionKit.wrapRuntimeException(e.getTargetException());
			} catch (Exception e) {
				throw KDExceptionKit.wrapRuntimeException(e);
			}
		}
		
	});
	/**
	 * Resolved once in the static block below; if the class or methods are missing, class
	 * initialization fails with the wrapped exception.
	 */
	private static Method get;
	private static Method getAccountId;
	
	static {
		try {
			Class<?> cls = Class.forName("kd.bos.context.RequestContext");
			get = cls.getMethod("get");
			getAccountId = cls.getMethod("getAccountId");
		} catch (Exception e) {
			throw KDExceptionKit.wrapRuntimeException(e);
		}
	}
	
	@Override
	List<ExtractQuery> extractQuery(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts) throws SQLException {
		DelegateConnection con = getConnection(dbRoute, sql, ts);
		try (DelegateConnection c = con;){
			List<ExtractQuery> ret = new ArrayList<>(1);
			String dialectSQL = "/*dialect*/" + KSqlTransferImpl.instance.trans(sql, c.getDBType());
			ret.add(new ExtractQueryImpl(dbRoute, dialectSQL, params));
			return ret;
		}
	}

	/**
	 * Pushes a new scope whose parent is the thread's current one. For example, timeout(60) then
	 * timeout(10) gives 10; closing the inner scope restores 60, and closing the outer scope falls
	 * back to queryTimeoutSeconds.
	 */
	@Override
	QueryTimeout timeout(int seconds) {
		TimeoutImpl to = new TimeoutImpl(seconds, thTimeout.get());
		thTimeout.set(to);
		return to;
	}
	
	private ThreadLocal<QueryTimeout> thTimeout = new ThreadLocal<>();
	
	/**
	 * Reads the innermost open scope on this thread, or the configured default when there is none.
	 */
	private int getQueryTimeoutSeconds() {
		QueryTimeout to = thTimeout.get();
		return to == null ? queryTimeoutSeconds : to.getSeconds();
	}
	
	private class TimeoutImpl implements QueryTimeout {

		private int seconds;
		private QueryTimeout parent;
		
		public TimeoutImpl(int seconds, QueryTimeout parent) {
			this.seconds = seconds;
			this.parent = parent;
		}

		/**
		 * Restores the parent scope, or clears the thread-local when this was the outermost scope,
		 * so scopes must be closed innermost first.
		 */
		@Override
		public void close() {
			if (parent != null) {
				thTimeout.set(parent);
			} else {
				thTimeout.remove();
			}
		}
		
		@Override
		public int getSeconds() {
			return seconds;
		}
		
	}
	
	
}
