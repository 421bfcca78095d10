/*
 * Runs SQL for the platform through the XDB sharding layer, as a single instance whose switches
 * come from system properties and are refreshed by configuration listeners. Each statement first
 * goes through getConnection, which lexes the SQL to decide read or write and which tables it
 * touches. From that it picks a route key, gets a transactional connection from TX and waits until
 * the sharding runtime allows access. The private query, update and executeBatch helpers then run
 * the SQL via ExtXDB with optional logging, auditing and error enrichment, and either close
 * resources at once or defer closing until the connection is released. ID generation is handed to
 * IDService, and string IDs are Base39 encodings of long IDs.
 */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;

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
import kd.bos.xdb.QueryTimeout;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.ExtXDB;

/**
 * Only reachable through getInstance, because the constructor is private and the one instance is
 * built eagerly in a static field.
 */
final class DBImplX extends DBImplBase {

	private static final Log log = LogFactory.getLog("DB");

	/**
	 * These keys are both system property names and configuration keys; every listener rereads the
	 * system property and ignores the value it is passed.
	 */
	static final String db_sql_out = "db.sql.out";
	static final String db_splittingread_enable = "db.splittingread.enable";
	static final String db_splittingread_readonlyfirst = "db.splittingread.readonlyfirst";
	static final String query_timeout_seconds = "db.query.timeout";

	/**
	 * Passed only to ShardingManagerImpl.setupXDB when the instance is built.
	 */
	private static final int fetch_size = 1000;

	/**
	 * Built during class initialisation, so the constructor's listener registrations happen once,
	 * on first use of the class.
	 */
	private static final DBImplX self = new DBImplX();

	static DBImplX getInstance() {
		return self;
	}

	/**
	 * Read on every statement and written by the listeners and setters below, so a change takes
	 * effect on the next SQL call.
	 */
	private boolean enableOutSQL = false;
	private boolean splittingReadEnable = false;
	private boolean splittingReadOnlyFirst = false;

	/**
	 * When set, it receives the raw SQL text of every query, update and batch before the statement
	 * runs.
	 */
	private SqlLogger sqlLogger;

	/**
	 * Defaults to 300 when the property is absent; the value is also pushed into XDBConfig.
	 */
	private int queryTimeoutSeconds = 300;

	/**
	 * Result of getSQLInfo: writedSQL starts true, so only a statement recognised as select is
	 * treated as a read, and mainTable stays null when no table name is found.
	 */
	static private class SQLInfo {
		String mainTable;
		Set<String> tables = new HashSet<>();
		boolean writedSQL = true;
		boolean isDDL = false;
	}

	/**
	 * Sharding is set up before any flag is read; each flag is read once and then kept current by
	 * a change listener.
	 */
	private DBImplX() {
		// 设置ShardingManager
		kd.bos.db.sharding.ShardingManagerImpl.instance.setupXDB(fetch_size);
		SpaceAsEmptyString.setupSpaceAsEmptyStringByConfig();
		XDBConfig xconfig = XDBConfig.get();

		// Boolean.valueOf gives true only for "true" in any letter case; an unset property (null)
		// or any other text gives false.
		this.enableOutSQL = Boolean.valueOf(System.getProperty(db_sql_out));
		ConfigurationUtil.observeChange(db_sql_out, new ConfigurationChangeListener() {
			public void onChange(Object key, Object newValue) {
				DBImplX.this.enableOutSQL = Boolean.valueOf(System.getProperty(db_sql_out));
				// The listener also pushes the new flag into XDBConfig, so sharding SQL logging
				// follows the db.sql.out switch.
				xconfig.setEnableLogShardingSQL(enableOutSQL);
			}
		});
		xconfig.setEnableLogShardingSQL(this.enableOutSQL);

		this.splittingReadEnable = Boolean.valueOf(System.getProperty(db_splittingread_enable));
		ConfigurationUtil.observeChange(db_splittingread_enable, new ConfigurationChangeListener() {
			public void onChange(Object key, Object newValue) {
				DBImplX.this.splittingReadEnable = Boolean.valueOf(System.getProperty(db_splittingread_enable));
			}
		});

		this.splittingReadOnlyFirst = Boolean.valueOf(System.getProperty(db_splittingread_readonlyfirst));
		ConfigurationUtil.observeChange(db_splittingread_readonlyfirst, new ConfigurationChangeListener() {
			public void onChange(Object key, Object newValue) {
				DBImplX.this.splittingReadOnlyFirst = Boolean.valueOf(System.getProperty(db_splittingread_readonlyfirst));
			}
		});

		// For example, "60" gives 60 seconds and an absent property gives 300; a non-numeric value
		// throws NumberFormatException, here and in the listener.
		this.queryTimeoutSeconds = Integer.valueOf(System.getProperty(query_timeout_seconds, "300"));
		ConfigurationUtil.observeChange(query_timeout_seconds, new ConfigurationChangeListener() {
			public void onChange(Object key, Object newValue) {
				DBImplX.this.queryTimeoutSeconds = Integer.valueOf(System.getProperty(query_timeout_seconds, "300"));
				xconfig.setQueryTimeoutSeconds(queryTimeoutSeconds);
			}
		});
		xconfig.setQueryTimeoutSeconds(this.queryTimeoutSeconds);
	}
	
	@Override
	void setSqlOut(boolean sqlOut) {
		// The system property is written as well as the field, so a later listener reread of the
		// property yields this same value.
		System.setProperty(db_sql_out, String.valueOf(sqlOut));
		enableOutSQL = sqlOut;
	}
	
	@Override
	boolean isSqlOut() {
		return enableOutSQL;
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
	 * Returns the name unchanged, so the metadata lookups below search for exactly the name they
	 * are given, only uppercased.
	 */
	private String getProtoTableNameIfShardingTable(String tableName) {
		return tableName;
	}
	
	@Override
	boolean exitsTable(DBRoute dbRoute, String tableName, TraceSpan ts) {
		// A null or empty name returns false without touching the database.
		if (tableName == null || tableName.length() == 0) return false;

		tableName = getProtoTableNameIfShardingTable(tableName);
		tableName = tableName.toUpperCase();
		String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = ?";
		// Goes through the public query, which closes the connection after the handler runs; the
		// result is true when at least one row matches.
		return this.query(dbRoute, sql, new Object[] { tableName }, rs -> {
			return rs.next();
		}, ts);
	}

	@Override
	boolean existsIndex(DBRoute dbRoute, String tableName, String indexName, TraceSpan ts) {
		if (tableName == null || tableName.length() == 0) return false;

		tableName = getProtoTableNameIfShardingTable(tableName);
		tableName = tableName.toUpperCase();
		String sql = "SELECT 1 FROM KSQL_INDEXES  WHERE KSQL_TABNAME = ? and KSQL_INDNAME =?";
		// A null indexName throws NullPointerException here, before any query runs.
		return this.query(dbRoute, sql, new Object[] { tableName,indexName.toUpperCase() }, rs -> {
			return rs.next();
		}, ts);
	}

	@Override
	List<String> getPrimaryKeys(DBRoute dbRoute, String tableName, TraceSpan ts) {
		// "SELECT 1" is classified as a read with no main table, so the connection uses the
		// route's general key and goes through the thread and sharding checks of getConnection.
		try (DelegateConnection con = this.getConnection(dbRoute, "SELECT 1", ts)) {
			tableName = this.getProtoTableNameIfShardingTable(tableName);
			tableName = tableName.toUpperCase();
			// For non-MySQL connections the dialect query reads the constraint dictionary views
			// and orders the columns by their position in the key.
			if (con.getDBType() != kd.bos.xdb.datasource.DBType.mysql) {
				List<String> ret = new ArrayList<>(1);
				String sql = "/*dialect*/select col.column_name from user_constraints con, user_cons_columns col where con.constraint_name = col.constraint_name and con.constraint_type='P' and col.table_name = ? order by position";
				try (PreparedStatement ps = con.prepareStatement(sql)) {
					ps.setString(1, tableName);
					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							ret.add(rs.getString(1));
						}
					}
				}
				return ret;
			}

			// 按key的顺序存放
			Map<Short, String> map = new TreeMap<>();
			// On MySQL the standard JDBC metadata is used: column 4 is COLUMN_NAME and column 5 is
			// KEY_SEQ. The TreeMap orders by KEY_SEQ, so rows (2,"b") and (1,"a") give ["a","b"].
			try (ResultSet rs = con.getMetaData().getPrimaryKeys("", "", tableName)) {
				while (rs.next()) {
					map.put(rs.getShort(5), rs.getString(4));
				}
			}
			return new ArrayList<>(map.values());
		} catch (Exception e) {
			// Any failure, including a NullPointerException from a null tableName, is rethrown as
			// a runtime exception.
			throw KDExceptionKit.wrapRuntimeException(e);
		}
	}

	@Override
	<T> T query(DBRoute dbRoute, String sql, Object[] params, ResultSetHandler<T> rh, TraceSpan ts) {
		// close=true closes the ResultSet, statements and connection as soon as the handler
		// returns, so the handler must not keep the ResultSet.
		return this.query(dbRoute, this.getConnection(dbRoute, sql, ts), true, sql, rh, true, params);
	}

	@Override
	int update(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts) {
		return this.update(dbRoute, this.getConnection(dbRoute, sql, ts), true, sql, params);
	}

	@Override
	boolean execute(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts) {
		// One parameter array becomes a one-entry batch; null params become an empty list, which
		// executeBatch runs as a plain statement without parameters.
		List<Object[]> paramsList;
		if (params != null) {
			paramsList = new ArrayList<Object[]>(1);
			paramsList.add(params);
		} else {
			paramsList = Collections.emptyList();
		}
		this.executeBatch(dbRoute, sql, paramsList, ts);
		// Returns false whatever the statement did; failures arrive only as exceptions.
		return false;
	}

	@Override
	int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList, TraceSpan ts) {
		return this.executeBatch(dbRoute, this.getConnection(dbRoute, sql, ts), true, sql, paramsList);
	}

	@Override
	DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params,
			SplittingReadConnectionProvider srcp, QueryMeta queryMeta, TraceSpan ts) {
		// With a provider, getConnection is not called, so the thread check, the sharding wait and
		// the read/write classification are skipped for that connection.
		DelegateConnection con = (DelegateConnection) (srcp == null ? this.getConnection(dbRoute, sql, ts) : srcp.getConnection());
		if (srcp != null) {
			// Tracing and SQL registration are done by hand here, because getConnection, which
			// normally does both, was not called.
			this.traceConnection(con, false, ts);
			con.addSql(sql);
		}
		// close=false keeps the ResultSet open for the DataSet to stream, and
		// convertResultSet=false leaves conversion to the handler, which applies the caller's
		// QueryMeta.
		DataSet ds = this.query(dbRoute, con, false, sql, rs -> {
			QueryMeta qm = QueryMeta.createOrFixQueryMeta(queryMeta, rs);
			rs = qm.convertResultSet(rs);
			return Algo.create(algoKey).createDataSet(rs, qm.getRowMeta());
		}, false, params);
		// The connection is closed only when the caller closes the DataSet, so a DataSet that is
		// never closed keeps its connection held.
		ds.addListener(new DataSet.Listener() {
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

	@Override
	PeekingDataSet queryPeekingDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params, int fetchSize,
			SplittingReadConnectionProvider srcp, QueryMeta queryMeta, TraceSpan ts) {
		DelegateConnection con = (DelegateConnection) (srcp == null ? this.getConnection(dbRoute, sql, ts) : srcp.getConnection());
		PeekingDataSet ds = this.query(dbRoute, con, false, sql, rs -> {
			QueryMeta qm = QueryMeta.createOrFixQueryMeta(queryMeta, rs);
			rs = qm.convertResultSet(rs);
			List<Object[]> peekingRows = new ArrayList<>();
			// The counter is tested before rs.next(), so the cursor does not move past the peeked
			// rows. With fetchSize 2, rows 1 and 2 are copied, the check 2<2 fails, and the
			// remaining DataSet starts at row 3; with fetchSize 0 nothing is peeked.
			for (int i = 0, cols = rs.getMetaData().getColumnCount(); i++ < fetchSize && rs.next();) {
				Object[] row = new Object[cols];
				for (int j = 0; j < cols; j++) {
					row[j] = rs.getObject(j + 1);
				}
				peekingRows.add(row);
			}
			DataSet remaining = Algo.create(algoKey).createDataSet(rs, qm.getRowMeta());
			return new PeekingDataSet(peekingRows, remaining, algoKey);
		}, false, params);
		// The connection is tied to the remaining DataSet, so closing that part releases it.
		ds.getRemaining().addListener(new DataSet.Listener() {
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
	 * Resolves the connection for one statement: classify the SQL, choose a route key, fetch a
	 * connection from TX, then wait for the sharding runtime and register the SQL on the
	 * connection before handing it back.
	 */
	private DelegateConnection getConnection(DBRoute dbRoute, String sql, TraceSpan ts) {
		try (TraceSpan tts = Tracer.create("DB", "getconnection")) {
			this.checkThreadContext(sql);
			try {
				// A null route falls back to DBRoute.other.
				if (dbRoute == null) {
					dbRoute = DBRoute.other;
				}

				SQLInfo si = getSQLInfo(sql, true);
				String routeKey;
				// Table-level routing is used only when the route has table route keys and the SQL
				// named a main table; otherwise the route's general key applies.
				if (dbRoute.hasEmptyTableRouteKey()) {
					routeKey = dbRoute.getRouteKey();
				} else {
					if (si.mainTable != null) {
						routeKey = dbRoute.getTableRouteKey(si.mainTable);
					} else {
						routeKey = dbRoute.getRouteKey();
					}
				}

				DBShardingRuntime dbShardingRuntime = DBShardingRuntime.get();
				// A read-only connection is requested only for a select while the transaction
				// prefers read-only; an update inside such a transaction still gets a writable
				// one.
				boolean readOnly = !si.writedSQL && TX.isReadOnlyFirst();
				String[] tableNames = si.tables.toArray(new String[si.tables.size()]);
				DelegateConnection con = (DelegateConnection) TX.getConnection(routeKey, readOnly, tableNames);

				if (si.writedSQL) {
					// For writes, the wait for writeability comes first; the connection is then
					// marked as written, so it takes part in the transaction's multi-database
					// write check.
					dbShardingRuntime.waitForWriteable(tableNames);
					con.setWrited(sql);
					con.addSql(sql);
					// Under NOT_SUPPORTED the statement is outside any transaction, so the
					// one-database-per-transaction check and the write-duration start are skipped.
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
	 * Adds a "con" tag only when tracing is active and both the DB type and its "con" tag are
	 * enabled; a failure reading the URL puts the exception message into the tag instead of
	 * failing the call.
	 */
	private void traceConnection(DelegateConnection con, boolean writedSQL, TraceSpan ts) {
		if (Tracer.isTracing() && TraceConfig.isTypeEnable("DB")
				&& TraceConfig.isTagEnable("DB", "con")) {
			String url;
			try {
				url = con.getSimpleURL();
			} catch (SQLException e) {
				url = e.getMessage();
			}
			boolean isReadOnlyFirst = TX.isReadOnlyFirst();
			String tagValue = "inTX=" + con.inTX() + ", propagation=" + con.getTXPropagation() + ", readOnlyFirst="
					+ isReadOnlyFirst + ", sql_rw=" + (writedSQL ? "w" : "r") + ", con_rw="
					+ (con.currentIsUseForReadOnly() ? "r" : "rw") + ", url=" + url;
			ts.addTag("con", tagValue);
		}
	}

	private void checkThreadContext(String sql) {
		this.checkAccessible(sql);

		String str = System.getProperty("bos.checkThreadContext");
		// The check is on by default: an unset property or "true" enforces it, and any other
		// value, such as "false", turns it off.
		if (str == null || "true".equals(str)) {
			if (!ManagedThreadFeature.isManaged()) {
				String msg = "[" + Thread.currentThread()
						+ "]请使用线程池(ThreadPools)创建的线程访问数据库:" + sql;
				log.error(msg);
				throw new RuntimeException(msg);
			}
		}
	}

	/**
	 * Shared body of all reads; close decides whether resources are released here or later, when
	 * the connection is released.
	 */
	private <T> T query(DBRoute dbRoute, DelegateConnection conn, boolean close, String sql, ResultSetHandler<T> rsh,
			boolean convertResultSet, Object... params) {
		try {
			if (rsh instanceof ExResultSetHandler)
				throw new UnsupportedOperationException("不再支持该接口: " + ExResultSetHandler.class);

			// A fresh context per call; its statements are closed on every path, either directly
			// or through the before-release listener.
			ExtContext ctx = new ExtContext(conn, new RequestParallelExecuteContext());

			ResultSet rs = null;
			T result = null;
			boolean rollback = false;
			long ts = 0;

			try {
				if (this.enableOutSQL) {
					ts = this.logSQL(dbRoute, conn, sql, params);
				}

				if (sqlLogger != null) {
					sqlLogger.log(sql);
				}

				if (Audit.isEnable()) {
					this.audit(sql);
				}

				if (params != null && params.length != 0) {
					// Parameterised and literal SQL take separate ExtXDB entry points; only the
					// literal form is also checked by ForbidHardSQL.
					rs = ExtXDB.query(ctx, sql, params);
					try (TraceSpan tts = Tracer.create("DB", "result_handle")) {
						if (convertResultSet) {
							rs = QueryMeta.createOrFixQueryMeta(null, rs).convertResultSet(rs);
						}
						result = rsh.handle(rs);
					}
				} else {
					rs = ExtXDB.query(ctx, sql);
					try (TraceSpan tts = Tracer.create("DB", "result_handle")) {
						if (convertResultSet) {
							rs = QueryMeta.createOrFixQueryMeta(null, rs).convertResultSet(rs);
						}
						result = rsh.handle(rs);
					}
					if (Audit.isEnable()) {
						ForbidHardSQL.audit(sql);
					}
				}
			} catch (Throwable t) {
				// On failure the ResultSet and statements are closed before rethrowing; close(rs)
				// skips an already closed set, so the finally block does not close it twice.
				rollback = true;
				try {
					this.close(rs);
				} finally {
					ctx.closeStatements();
				}
				throw this.rethrow(conn, t, sql, params);
			} finally {
				if (this.enableOutSQL) {
					this.logSqlCost(ts);
				}
				// Resources are released here when the caller asked for it, or when a statement
				// failed outside any transaction, in which case the connection is closed with
				// rollback.
				if (close || (TX.getPropagation() == Propagation.NOT_SUPPORTED && rollback)) {
					try {
						this.close(rs);
					} finally {
						try {
							ctx.closeStatements();
						} finally {
							this.close(conn, rollback);
						}
					}
				} else {
					// Otherwise the open ResultSet and statements are released only when the
					// connection is, which keeps a streamed ResultSet usable; frs is an
					// effectively final copy for the lambda.
					ResultSet frs = rs;
					this.addBeforeReleaseListener(conn, sql, () -> {
						try {
							this.close(frs);
						} finally {
							ctx.closeStatements();
						}
					});
				}
			}
			return result;
		} catch (Throwable t) {
			// Every failure, including the SQLException built by rethrow, reaches the caller as a
			// runtime exception.
			throw KDExceptionKit.wrapRuntimeException(t);
		}
	}

	/**
	 * Same flow as query, but there is no ResultSet: the statements are always closed in finally,
	 * and the connection is closed only under the same two conditions as in query.
	 */
	private int update(DBRoute dbRoute, DelegateConnection conn, boolean closeConn, String sql, Object... params) {
		try {
			ExtContext ctx = new ExtContext(conn, new RequestParallelExecuteContext());
			boolean rollback = false;
			int rows = 0;
			long ts = 0;
			try {
				if (this.enableOutSQL) {
					ts = this.logSQL(dbRoute, conn, sql, params);
				}

				if (sqlLogger != null) {
					sqlLogger.log(sql);
				}

				if (Audit.isEnable()) {
					this.audit(sql);
				}

				if (params != null && params.length != 0) {
					rows = ExtXDB.update(ctx, sql, params);
				} else {
					rows = ExtXDB.update(ctx, sql);
					if (Audit.isEnable()) {
						ForbidHardSQL.audit(sql);
					}
				}
			} catch (Throwable t) {
				rollback = true;
				throw this.rethrow(conn, t, sql, params);
			} finally {
				if (this.enableOutSQL) {
					this.logSqlCost(ts);
				}
				try {
					ctx.closeStatements();
				} finally {
					if (closeConn || (TX.getPropagation() == Propagation.NOT_SUPPORTED && rollback)) {
						this.close(conn, rollback);
					}
				}
			}
			return rows;
		} catch (Throwable t) {
			throw KDExceptionKit.wrapRuntimeException(t);
		}
	}

	private int[] executeBatch(DBRoute dbRoute, DelegateConnection conn, boolean closeConn, String sql,
			List<Object[]> paramsList) {
		try {
			// A null list is rejected, and the outer catch turns the IllegalArgumentException into
			// a runtime exception.
			if (paramsList == null) {
				throw new IllegalArgumentException("ExecuteBatch's paramsList can not be null.");
			}
			ExtContext ctx = new ExtContext(conn, new RequestParallelExecuteContext());
			boolean rollback = false;
			Object[] params = null;
			long ts = 0;
			int[] ret;
			try {
				if (this.enableOutSQL) {
					ts = this.logSQL(dbRoute, conn, sql, paramsList);
				}

				if (sqlLogger != null) {
					sqlLogger.log(sql);
				}

				if (Audit.isEnable()) {
					this.audit(sql);
				}

				if (paramsList.isEmpty()) {
					// An empty list runs the SQL once as a one-statement batch without parameters,
					// which is how execute(null params) runs.
					ret = ExtXDB.executeBatch(ctx, new String[] { sql });
					if (Audit.isEnable()) {
						ForbidHardSQL.audit(sql);
					}
				} else {
					ret = ExtXDB.executeBatch(ctx, sql, paramsList);
				}
			} catch (Throwable t) {
				rollback = true;
				// params is never assigned in this method, so error messages from a batch show
				// "Parameters: []" whatever the batch held.
				throw this.rethrow(conn, t, sql, params);
			} finally {
				if (this.enableOutSQL) {
					this.logSqlCost(ts);
				}
				try {
					ctx.closeStatements();
				} finally {
					if (closeConn || (TX.getPropagation() == Propagation.NOT_SUPPORTED && rollback)) {
						this.close(conn, rollback);
					}
				}
			}
			return ret;
		} catch (Throwable t) {
			throw KDExceptionKit.wrapRuntimeException(t);
		}
	}

	@Override
	<T> T callWithDBContext(DBRoute dbRoute, boolean readOnly, Callable<T> callable) throws Exception {
		// Takes the connection straight from TX, without SQL classification, the thread check or
		// the sharding waits; the callable runs inside the XDB context, and the connection is
		// closed when it returns or throws.
		try (DelegateConnection con = (DelegateConnection) TX.getConnection(dbRoute.getRouteKey(), readOnly)) {
			ExtContext ctx = new ExtContext(con, new RequestParallelExecuteContext());
			return (T) ExtXDB.call(ctx, callable);
		}
	}

	/**
	 * Returns, and does not throw, a SQLException whose message reads "[tenant@routeKey,
	 * user@ip:port/schema] cause, SQL: ... Parameters: [...]", so callers write "throw
	 * rethrow(...)". A null cause or null message leaves only the prefix, and deepToString also
	 * prints nested arrays.
	 */
	protected Throwable rethrow(DelegateConnection conn, Throwable cause, String sql, Object... params) {
		String causeMessage = cause == null ? "" : cause.getMessage();
        if (causeMessage == null) {
            causeMessage = "";
        }
        
        DBConfig dbconfig = conn.getDBConfig();
		String dbMsg = "[" + dbconfig.getTenantId() + "@" + dbconfig.getRouteKey() + ", "
				+ dbconfig.getUser() + "@" + dbconfig.getIp() + ":" + dbconfig.getPort() + "/" + dbconfig.getSchema()
				+ "] ";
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
	 * Records the SQL as still running and defers the given cleanup until the connection is
	 * released; a null connection is ignored.
	 */
	private void addBeforeReleaseListener(DelegateConnection conn, String sql, AutoCloseable beforeReleaseListener) {
		if (conn != null) {
			conn.addCloseLaterExecutedSql(sql);
			conn.addBeforeReleaseListener(beforeReleaseListener);
		}
	}

	/**
	 * Null-tolerant; shouldRollback is passed on to the connection's own close.
	 */
	private void close(DelegateConnection conn, boolean shouldRollback) throws SQLException {
		if (conn != null)
			conn.close(shouldRollback);
	}

	/**
	 * Skips a null or already closed set, so the error path and the finally block may both call
	 * it.
	 */
	private void close(ResultSet rs) throws SQLException {
		if (rs != null && !rs.isClosed())
			rs.close();
	}

	/**
	 * Only the first token decides the kind of statement: select is a read; insert, update and
	 * delete are writes; anything else is DDL and counts as a write with no table found.
	 */
	private static SQLInfo getSQLInfo(String sql, boolean withMainTable) {
		try {
			SQLInfo ret = new SQLInfo();
			ret.writedSQL = true;
			Lexer lexer = new Lexer(sql, true);
			Token t = lexer.next();
			String cmd = t.value.toLowerCase();
			
			switch (cmd) {
			case "select":
				ret.isDDL = false;
				ret.writedSQL = false;
				break;
			case "insert":
			case "update":
			case "delete":
				ret.isDDL = false;
				break;
			default:
				ret.isDDL = true;
				break;
			}
			
			if (withMainTable) {
				switch (cmd) {
				case "select": {
					// Every matching "from" overwrites mainTable, so when a statement has several,
					// such as a subquery, the last one scanned becomes the main table, and all
					// from and join tables are collected. The loop stops at a token of type 12.
					do {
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
					} while (t.type != 12);
					break;
				}
				case "insert": {
					// Only the form "insert into <table>" yields a table; otherwise mainTable
					// stays null and routing uses the general key.
					t = lexer.next();
					if ("into".equals(t.value.toLowerCase())) {
						ret.mainTable = unwrapTableName(lexer.next().getOrgValue().toLowerCase());
						ret.tables.add(ret.mainTable);
					}
					break;
				}
				case "update": {
					ret.mainTable = unwrapTableName(lexer.next().getOrgValue().toLowerCase());
					ret.tables.add(ret.mainTable);
					break;
				}
				case "delete": {
					// Handles both "delete from <table>" and "delete <table>"; a "*" token is
					// skipped, and the first table found ends the loop.
					do {
						t = lexer.next();
						if (t.type == 3 && "from".equals(t.value.toLowerCase())) {
							ret.mainTable = unwrapTableName(lexer.next().getOrgValue().toLowerCase());
							ret.tables.add(ret.mainTable);
							break;
						}
						String tableName = t.getOrgValue().toLowerCase();
						if (!"*".equals(tableName)) {
							ret.mainTable = unwrapTableName(tableName);
							ret.tables.add(ret.mainTable);
							break;
						}
					} while (t.type != 12);
					break;
				}
				}
			}
			return ret;
		} catch (Exception e) {
			// Lexer failures are rethrown as runtime exceptions, so a statement that cannot be
			// lexed fails before any connection is taken.
			throw KDExceptionKit.wrapRuntimeException(e);
		}
	}

	/**
	 * Strips square brackets and surrounding blanks, so "[t_a ]" becomes "t_a"; other names are
	 * returned as they are.
	 */
	private static String unwrapTableName(String tableName) {
		if (tableName.charAt(0) == '[') {
			tableName = tableName.substring(1, tableName.length() - 1).trim();
		}
		return tableName;
	}

	/**
	 * The header shows the requested route, then the connection's actual route and id, before the
	 * SQL and its parameters. The text goes to the log at info level, or to standard output when
	 * info is off, and the start time is returned for logSqlCost.
	 */
	private long logSQL(DBRoute dbRoute, DelegateConnection con, String sql, Object[] params) {
		long ts = System.currentTimeMillis();
		StringBuilder msg = new StringBuilder(
				"----sql@" + (dbRoute == null ? DBRoute.other : dbRoute).getRouteKey() + "->" + con.getRouteKey() + "#con" + con.id() + "----\r\n" + sql);
		if (params != null && params.length > 0) {
			String pmsg = "\r\n" + this.toParameterString(params);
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
	 * Prints at most 20 parameter rows. For 50 rows it prints 20 and then "...(50)"; with exactly
	 * 20 rows the counter still reaches 20 on the last one, so "...(20)" is appended too.
	 */
	private long logSQL(DBRoute dbRoute, DelegateConnection con, String sql, List<Object[]> paramsList) {
		long ts = System.currentTimeMillis();
		StringBuilder msg = new StringBuilder("----sql@" + (dbRoute == null ? DBRoute.other : dbRoute).getRouteKey() + "->" + con.getRouteKey() + "#con"
				+ con.id() + "----:\r\n" + sql);
		if (paramsList != null && paramsList.size() > 0) {
			int i = 0;
			for (Object[] params : paramsList) {
				if (params != null && params.length > 0) {
					String pmsg = "\r\n" + toParameterString(params);
					msg.append(pmsg);
				}
				if (++i == 20) {
					msg.append("\r\n...(" + paramsList.size() + ")");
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
	
	private String toParameterString(Object[] params) {
		if (params == null || params.length == 0)
			return "";
		
		// Prints at most 200 values; for 250 parameters it prints the first 200, comma-separated,
		// then "...(250)".
		int len = Math.min(200, params.length);
		StringBuilder s = new StringBuilder(len * 8);
		for (int i = 0; i < len; i++) {
			if (i > 0) 
				s.append(",");
			s.append(params[i]);
		}
		if (len < params.length) {
			s.append("...(" + params.length + ")");
		}
		return s.toString();
	}

	private void logSqlCost(long ts) {
		// Elapsed time since the start returned by logSQL, written to the same destination as the
		// SQL itself.
		long ms = System.currentTimeMillis() - ts;
		String msg = "----" + ms + "ms----";
		
		if (log.isInfoEnabled()) {
			log.info(msg);
		} else {
			System.out.println(Thread.currentThread() + " " + msg);
		}
	}
	
	private void audit(String sql) {
		// Runs the SQL auditors when auditing is on, before the statement executes.
		SqlAuditor.auditAll(sql);
	}

	@Override
	int genIntId(String tableName) {
		// Only long IDs are supported; callers must use genLongId or genLongIds.
		throw new UnsupportedOperationException("不支持genIntId，请用genLongId。");
	}

	@Override
	int[] genIntIds(String tableName, int count) {
		throw new UnsupportedOperationException("不支持genIntIds，请用genLongIds。");
	}

	@Override
	long genLongId(String tableName) {
		return IDService.get().genLongId(null, tableName);
	}

	@Override
	long[] genLongIds(String tableName, int count) {
		return IDService.get().genLongIds(null, tableName, count);
	}

	@Override
	String genStringId(String tableName) {
		// String IDs are the Base39 text form of a freshly generated long ID.
		return Base39Coder.toString(this.genLongId(tableName));
	}

	@Override
	String[] genStringIds(String tableName, int count) {
		long[] ids = this.genLongIds(tableName, count);
		// The result array has count entries, filled in the order IDService returned the IDs.
		String[] ret = new String[count];
		int i = 0;
		for (long id : ids) {
			ret[i++] = Base39Coder.toString(id);
		}
		return ret;
	}

	@Override
	public DefaultPreparedBatch prepareBatch(DBRoute dbRoute, String sql, TraceSpan ts, Auditable audit) {
		// Delegates to DBImpl's instance instead of using this class's connection path.
		return DBImpl.getInstance().prepareBatch(dbRoute, sql, ts, audit);
	}
	
	@Override
	List<ExtractQuery> extractQuery(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts) throws SQLException {
		// getConnection applies the usual classification, thread check and sharding wait; the
		// connection is closed when the method returns, because the extracted queries are only
		// described here, not run.
		try (DelegateConnection con = this.getConnection(dbRoute, sql, ts)) {
			List<ExtractQuery> ret = new ArrayList<>(1);
			ExtContext ctx = new ExtContext(con, new RequestParallelExecuteContext());
			// ExtXDB splits the statement into the concrete SQL and parameters it would run; each
			// part is wrapped with the original route.
			List<kd.bos.xdb.sharding.sql.SQLInfo> sis = ExtXDB.extractSQLs(ctx, sql, params);
			for (kd.bos.xdb.sharding.sql.SQLInfo si : sis) {
				ret.add(new ExtractQueryImpl(dbRoute, si.getSql(), si.getParams()));
			}
			return ret;
		}
	}
	
	@Override
	QueryTimeout timeout(int seconds) {
		// Hands the timeout straight to ExtXDB; the returned QueryTimeout comes from there
		// unchanged.
		return ExtXDB.timeout(seconds);
	}

}
