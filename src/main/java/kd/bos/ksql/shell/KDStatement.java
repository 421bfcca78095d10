/*
 * Wraps a JDBC Statement so that each SQL string is translated from KSQL into the connection's
 * dialect when the connection's trace info asks for it. The execute and update paths also pass the
 * text through VTUtil.decorate, run it and record it in a LogItem written through the connection's
 * logger. Execute, update and batch calls ask VTUtil.needNewTransaction whether to run on a second
 * statement, which is opened lazily on the connection's native data source and committed right
 * after each call; close releases it. Batches are kept in this object's own list and run one
 * executeUpdate at a time. Connection test queries are throttled per connection through a static
 * map, so each connection really runs one at most once per ten minutes.
 */
package kd.bos.ksql.shell;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ksql.DbType;
import kd.bos.ksql.InspectSqlManageAdpter;
import kd.bos.ksql.TransUtil;
import kd.bos.ksql.exception.SqlTranslateException;
import kd.bos.ksql.shell.trace.ConnectionInfo;
import kd.bos.ksql.shell.trace.ConnectionLogger;
import kd.bos.ksql.shell.trace.KSqlMonitor;
import kd.bos.ksql.shell.trace.LogItem;
import kd.bos.ksql.shell.trace.StatementInfo;

import org.apache.log4j.Logger;

public class KDStatement implements java.sql.Statement {
	private static final Logger logger =Logger.getLogger(KDStatement.class);

	/**
	 * Shared by all instances: maps conn_id to the time in milliseconds that connection's last
	 * test query really ran. Every access synchronizes on the map itself.
	 */
	private static final HashMap<Integer,Long> conn2TestRecordMap=new HashMap<Integer,Long>();
	
	/**
	 * Static set of interrupt listeners shared by every statement; addInterruptListener and
	 * removeInterruptListener only change this set.
	 */
	private static final Set<IInterruptListener> listenerSet=new HashSet<IInterruptListener>();
	public static void addInterruptListener(IInterruptListener listener) {
		listenerSet.add(listener);
	}
	public static void removeInterruptListener(IInterruptListener listener) {
		listenerSet.remove(listener);
	}
	/**
	 * Hook called first by every execute, query, update and batch method. It does nothing here; a
	 * subclass can throw SQLException from it to stop the call before translation or logging
	 * starts.
	 */
	protected void checkInterrupt() throws SQLException {
	}
	
	/**
	 * Statement of the wrapped connection; the plain getters and setters delegate straight to it.
	 */
	protected final Statement stmt;
	protected final KDConnection cn;
	protected final int dbType;
	/**
	 * Hash code of the underlying physical connection, or -1 if the constructor failed before
	 * reading it. It keys conn2TestRecordMap and is copied into each LogItem.
	 */
	private final int conn_id;
	/**
	 * Created on first need by getStmtByNativeDataSource and set back to null by close.
	 */
	private Statement stmtByNativeDataSource;
	
	/**
	 * Applies the global fetch size and query timeout only when they are positive, so zero or
	 * negative settings leave the driver defaults. A SQLException here is only logged as a
	 * warning, so the statement is still built. If setting the fetch size fails, conn_id stays -1.
	 */
	protected KDStatement(Statement stmt, KDConnection cn) {
		this.stmt=stmt;
		this.cn=cn;
		this.dbType=cn.getDbType();
		
		int fetchSize=KSQLSettingFactory.getInstance().getFetchSize();
		int sqlExecute_TimeOut=KSQLSettingFactory.getInstance().getSQLExecute_TimeOut();
		
		int connId = -1;
		try {
			if (fetchSize>0) stmt.setFetchSize(fetchSize);
			if (sqlExecute_TimeOut > 0)
				stmt.setQueryTimeout(sqlExecute_TimeOut);
			connId = cn.getMetaData().getConnection().hashCode();
		} catch (SQLException e) {
			logger.warn(e);
		} 
		
		conn_id = connId;
	}
	
	/**
	 * Returns ksql unchanged unless the connection has trace info with translate set, in which
	 * case TransUtil translates it for dbType. A translation failure is logged and rethrown as a
	 * SQLException carrying the original message, so callers only ever see SQLException.
	 */
	private String getSql(String ksql) throws SQLException {
		String sql;
		try
		{
			if(cn.traceInfo!=null&&cn.traceInfo.translate)
				sql = TransUtil.Translate(ksql, dbType, cn.traceInfo());
			else
				sql = ksql;
		}
		catch(SqlTranslateException ex)
		{
			logger.error(ex);
			throw new SQLException("translate sql exception, message is \r\n"+ex.getMessage());
		}
		return sql;
	}

	/**
	 * Returns null when ConnectionLogger is not valid, and each later logging step checks for that
	 * null. A transTime of zero or less, such as the -1 passed by executeBatch, leaves
	 * transtimespan unset. Otherwise transtimespan is the translation time: a start of 1000 and a
	 * transTime of 1012 give 12 ms.
	 */
	private LogItem beginLog(String method, long startTime, 
			long transTime, String ksql, String sql, long bytes) {
		LogItem logItem = null;

		if (ConnectionLogger.isValid()) {
			logItem = new LogItem();
			logItem.url = cn.traceInfo.url;
			logItem.username = cn.traceInfo.userName;
			logItem.password = cn.traceInfo.password;
			logItem.method = method;
			logItem.executeTime = new Timestamp(startTime);
			logItem.dbType = dbType;
			if (transTime > 0) {
				logItem.transtimespan = transTime - startTime;
			}
			logItem.ksql = ksql;
			logItem.dialect_sql = sql;
			logItem.conn_id = conn_id;
			logItem.bytes = bytes;
		} 
		return logItem;
	}
	/**
	 * InspectSqlManageAdpter.filter receives the item even when it is null, before the null check
	 * returns. With a valid logger, endLog stamps the elapsed time and copies a non-zero
	 * updateCount; zero keeps whatever count the item already holds. It then writes the item and,
	 * if a string is given, records that string as the connection's last statement through
	 * activateConnectionTrace.
	 */
	private void endLog(LogItem logItem,long startTime,String ksql,int updateCount,String activateConnectionTrace) throws SQLException {
		if (InspectSqlManageAdpter.isEnable())
			InspectSqlManageAdpter.filter(logItem);
		
		if (logItem == null)
			return;
		if (ConnectionLogger.isValid()) {
			logItem.timespan = System.currentTimeMillis() - startTime;

			if (updateCount != 0) {
				logItem.updateCount = updateCount;
			}
			cn.logger.write(logItem);
			if (activateConnectionTrace != null) {
				activateConnectionTrace(activateConnectionTrace);
			}
		}
	}

	/**
	 * Stores the message on the log item only while logging is valid. It writes the dialect SQL
	 * and the original KSQL to the error log whenever sql is non-null.
	 */
	private void logSQLException(LogItem logItem,SQLException ex,String sql,String ksql) {
		if (ConnectionLogger.isValid()) {
			if (logItem != null) {
				logItem.errorMessage = ex.getMessage();
			}
		}

		if (sql != null)
			logger.error("execute sql error: " + ex.getMessage() + "\r\n" + "sql:"
					+ sql + "\r\n" + "ksql:" + ksql);
	}
	/**
	 * Opens the native-data-source statement once per KDStatement and increments the connection's
	 * reference count, which close decrements before closing the native connection. Later calls
	 * reuse the same statement.
	 */
	private Statement getStmtByNativeDataSource() throws SQLException {
		if (stmtByNativeDataSource == null) {
			stmtByNativeDataSource = cn.getConnectionByNativeDataSource().createStatement();
			cn.incNativeStatementRef();
		}
		return stmtByNativeDataSource;
	}
	
	/**
	 * Raw list of translated, decorated SQL strings queued by addBatch. executeBatch runs and
	 * clears it; clearBatch empties it together with the wrapped statement's own batch.
	 */
	private ArrayList batchSqls = new ArrayList();

	/**
	 * Translates and decorates the SQL, then queues it in batchSqls rather than on the wrapped
	 * statement.
	 */
	@Override
	public void addBatch(String ksql) throws SQLException {
		checkInterrupt();
		long startTime = System.currentTimeMillis();
		String sql = getSql(ksql);
		// 做VT修饰
		sql = VTUtil.decorate(sql, dbType);
		long transTime = System.currentTimeMillis();

		LogItem logItem = beginLog("Statement.addBatch",
				startTime, transTime, ksql, sql, sql.length());

		try {
			// For dbType 1, 9 or 6, text that splits on CRLF into several lines is queued as
			// separate strings, each with its last character dropped; "A;\r\nB;" becomes "A" and
			// "B". Other types, or a single line, queue the whole string.
			String[] sqls = sql.split("\r\n");
			if (sqls.length > 1
					&& (dbType == 1 || dbType == 9 || dbType == 6)) {
				for (int i = 0; i < sqls.length; i++) {
					String s = sqls[i].substring(0, sqls[i].length() - 1);
					batchSqls.add(s);
				}
			} else {
				batchSqls.add(sql);
			}
		} finally {
			// Running endLog in finally logs the add even when splitting throws; it passes no
			// update count and no trace string.
			endLog(logItem, startTime, ksql, 0, null);
		}
	}

	@Override
	public void cancel() throws SQLException
	{
		stmt.cancel();
	}

	@Override
	public void clearBatch() throws SQLException
	{
		batchSqls.clear();
		stmt.clearBatch();
	}

	@Override
	public void clearWarnings() throws SQLException
	{
		stmt.clearWarnings();
	}

	@Override
	public void close() throws SQLException
	{
		stmt.close();

		// 如果新打开过连接，则关闭
		if (stmtByNativeDataSource != null) {
			// Decrementing the reference count and closing the native statement sit in a try, so
			// any Throwable there still lets closeConnectionByNativeDataSource run. Clearing the
			// field afterwards makes a second close skip this block.
			try {
				cn.decNativeStatementRef();
				stmtByNativeDataSource.close();
			} catch (Throwable t) {
				t.printStackTrace(); // 避免因为关闭Statement的问题,阻碍关闭新开的正常连接
			}
			cn.closeConnectionByNativeDataSource();
			stmtByNativeDataSource = null;
		}

		if(ConnectionLogger.isValid())
		{
			// With logging valid, stamps the close time on the last StatementInfo that
			// activateConnectionTrace recorded for this connection, if the monitor map holds one.
			final Map activateConnInfoMap = KSqlMonitor.getActivateConnectionMap();
			if (activateConnInfoMap != null) {
				final ConnectionInfo connInfo = (ConnectionInfo) activateConnInfoMap.get(getConnection());
				if (connInfo != null&&connInfo.lastStmtInfo!=null)
				{
					connInfo.lastStmtInfo.closedTime=System.currentTimeMillis();
				}
			}
		}
	}

	protected void appendCommit(String sql) throws SQLException {
		VTUtil.appendCommit(cn, dbType, sql);
	}
	
	/**
	 * For dbType 1, 9 or 6, first checks whether the translated text matches one of three
	 * multi-statement shapes, which run as a batch on a fresh statement from cn. Anything else
	 * runs directly on a single statement.
	 */
	@Override
	public boolean execute(String ksql) throws SQLException
	{
		checkInterrupt();
		long startTime = System.currentTimeMillis();
		String sql = getSql(ksql);
		// 做VT修饰
		sql = VTUtil.decorate(sql, dbType);
		long transTime = System.currentTimeMillis();

		LogItem logItem = beginLog("Statement.execute",
				startTime, transTime, ksql, sql, sql.length());

		if (dbType == 1 || dbType == 9|| dbType == 6) {
			// 存储过程转批量或者存储过程转个存储过程+drop
			String[] sqls = sql.split("\r\n");
			int multiSqlType = -1;
			// Shape 0 is two lines: CREATE TABLE ... WITH NO DATA then INSERT INTO. Shape 1 is
			// three lines: CREATE PROCEDURE, CALL, DROP PROCEDURE. Shape 2 is three or more lines:
			// CREATE TABLE KSQL_TEMP_TABLE_ first, UPDATE at index length/2, and DROP TABLE IF
			// EXISTS last.
			if (sqls.length == 2 && sqls[0].startsWith("CREATE TABLE ")
					&& sqls[0].endsWith("WITH NO DATA;")
					&& sqls[1].startsWith("INSERT INTO "))
				multiSqlType = 0;
			else if (sqls.length == 3 && sqls[0].startsWith("CREATE PROCEDURE ")
					&& sqls[1].startsWith("CALL ")
					&& sqls[2].startsWith("DROP PROCEDURE "))
				multiSqlType = 1;
			else if (sqls.length >= 3
					&& sqls[0].startsWith("CREATE TABLE KSQL_TEMP_TABLE_")
					&& sqls[sqls.length / 2].startsWith("UPDATE ")
					&& sqls[sqls.length - 1].startsWith("DROP TABLE IF EXISTS KSQL_TEMP_TABLE_"))
				multiSqlType = 2;

			if (multiSqlType != -1) {
				Statement stmt2 = cn.createStatement();
				// Deferred statements run after the batch in the finally block, whether or not the
				// batch succeeded.
				List<String> dropSql = new ArrayList<String>();
				if (multiSqlType == 0) {
					for (int i = 0; i < sqls.length; i++) {
						stmt2.addBatch("/*dialect*/"
								+ sqls[i].substring(0, sqls[i].length() - 1));
					}
				} else if (multiSqlType == 1) {
					for (int i = 0; i < sqls.length - 1; i++) {
						stmt2.addBatch("/*dialect*/"
								+ sqls[i].substring(0, sqls[i].length() - 1));
					}
					dropSql.add("/*dialect*/"
							+ sqls[2].substring(0, sqls[2].length() - 1));
				} else if (multiSqlType == 2) {
					for (int i = 0; i < sqls.length / 2 + 1; i++) {
						stmt2.addBatch("/*dialect*/"
								+ sqls[i].substring(0, sqls[i].length() - 1));
					}
					for (int i = sqls.length / 2 + 1; i < sqls.length; i++) {
						dropSql.add("/*dialect*/"
								+ sqls[i].substring(0, sqls[i].length() - 1));
					}
				}

				int[] rtnVal = null;
				try {
					rtnVal = stmt2.executeBatch();
					// Returning here still runs the finally block, so logging, the deferred drops
					// and closing stmt2 all happen before the caller receives true.
					return true;
				} catch (SQLException ex) {
					if (ConnectionLogger.isValid()) {
						if (logItem != null) {
							logItem.errorMessage = ex.getMessage();
						}
					}
					throw ex;
				} finally {
					int updateCount = 0;
					if (logItem != null) {
						// The per-statement counts are summed straight into the log item. The
						// updateCount passed to endLog stays 0, so endLog leaves that sum in
						// place.
						if (rtnVal != null) {
							logItem.updateCount = 0;
							for (int i = 0; i < rtnVal.length; i++) {
								logItem.updateCount += rtnVal[i];
							}
						}
						endLog(logItem, startTime, ksql, updateCount,
								"execute batch.");
					}

					// Each deferred statement runs on its own fresh statement. Any failure,
					// including one while closing, is swallowed, so the remaining drops and the
					// close of stmt2 still run.
					if (dropSql.size() != 0) {
						Statement stmt3 = null;
						int len = dropSql.size();
						for (int i = 0; i < len; i++) {
							try {
								stmt3 = cn.createStatement();
								stmt3.execute(dropSql.get(i));
							} catch (Exception e) {
							} finally {
								try {
									stmt3.close();
								} catch (Exception e) {
								}
							}
						}
					}
					try {
						stmt2.close();
					} catch (Exception e) {
					}
				}
			}
		}

		boolean isTestConnection=false;
		boolean isRealTest=false;
		
		// The three connection test queries are matched by exact string equality on the translated
		// SQL, so any other spacing or case takes the normal path.
		if("SELECT 1 FROM DUAL".equals(sql)
				||"SELECT 1 FROM SYSIBM.SYSDUMMY1".equals(sql)
				||"SELECT 1".equals(sql)) {
			isTestConnection=true;
			Integer connId=Integer.valueOf(conn_id);
			// Under the map's lock, a test runs and restamps the time if it is the first for this
			// connection id or comes at least 600000 ms after the last real one. A test 4 minutes
			// after the previous real run is skipped.
			synchronized (conn2TestRecordMap) {
			Long testTime=conn2TestRecordMap.get(connId);
			if(testTime==null) {
				isRealTest=true;
				conn2TestRecordMap.put(connId,Long.valueOf(System.currentTimeMillis()));
			} else {
				long internal=System.currentTimeMillis()-testTime.longValue();
				if(internal<10*60*1000) {
					isRealTest=false;
				} else {
					isRealTest=true;
					conn2TestRecordMap.put(connId,Long.valueOf(System.currentTimeMillis()));
				}
			}
			}
		}
		
		//每个连接10分钟内只真实执行一次测试SQL
		boolean rtnVal; 
		// A skipped test returns true without touching the database and without writing a log
		// entry.
		if(!isTestConnection||(isTestConnection&&isRealTest)) {
			Statement execStmt = stmt;
			try {
				// When needNewTransaction says so, the SQL runs on the native-data-source
				// statement and that connection is committed at once. Otherwise it runs on the
				// wrapped statement.
				if (VTUtil.needNewTransaction(cn, dbType, sql)) {
					execStmt = getStmtByNativeDataSource();
					rtnVal = execStmt.execute(sql);
					cn.getConnectionByNativeDataSource().commit();
				} else {
					rtnVal = stmt.execute(sql);
				}
			} catch (SQLException ex) {
				logSQLException(logItem, ex, sql, ksql);
				throw ex;
			} finally {
				if (logItem != null) {
					// execStmt points at whichever statement ran, so the logged update count comes
					// from it; the translated sql becomes the connection's last traced statement.
					endLog(logItem, startTime, ksql, execStmt.getUpdateCount(), sql);
				}
			}
		} else {
			rtnVal=true;
		}

		return rtnVal;
	}

	/**
	 * Runs the queued strings in order, one executeUpdate each, with each routed by
	 * needNewTransaction as in execute. The result array holds one count per queued string. No
	 * translation happens here because addBatch already did it.
	 */
	@Override
	public int[] executeBatch() throws SQLException
	{
		checkInterrupt();
		long startTime = System.currentTimeMillis();

		LogItem logItem = beginLog("Statement.executeBatch",
				startTime, -1, null, null, 0);

		int[] rtnVal = null;
		try {
			rtnVal = new int[batchSqls.size()];
			int i = 0;
			Iterator iter = batchSqls.iterator();
			while (iter.hasNext()) {
				String sql = (String) iter.next();
				if (VTUtil.needNewTransaction(cn, dbType, sql)) {
					rtnVal[i++] = getStmtByNativeDataSource().executeUpdate(sql);
					cn.getConnectionByNativeDataSource().commit();
				} else {
					rtnVal[i++] = stmt.executeUpdate(sql);
				}
			}
		} catch (SQLException ex) {
			if (ConnectionLogger.isValid()) {
				if (logItem != null) {
					logItem.errorMessage = ex.getMessage();
				}
			}
			throw ex;
		} finally {
			// Clearing in finally drops every queued string even after a failure. Because rtnVal
			// is allocated before the loop, the logged sum after a failure covers the entries that
			// ran, with zeros for the rest.
			batchSqls.clear();
			int updateCount = 0;
			if (logItem != null) {
				if (rtnVal != null) {
					for (int i = 0; i < rtnVal.length; i++) {
						updateCount += rtnVal[i];
					}
				}
				endLog(logItem, startTime, null, updateCount, "execute batch.");
			}
		}
		return rtnVal;
	}

	/**
	 * Unlike the execute and update methods, a query is translated but not decorated, and it
	 * always runs on the wrapped statement.
	 */
	@Override
	public ResultSet executeQuery(String ksql) throws SQLException
	{
		checkInterrupt();
		if (ksql == null)
			throw new IllegalArgumentException("sql is null");
		if (ksql.startsWith("/*ksql_internal*/")) {
			return InternalDataProcessor.executeQuery(cn, ksql);
		}
		long startTime = System.currentTimeMillis();
		String sql = getSql(ksql);
		long transTime = System.currentTimeMillis();

		LogItem logItem = beginLog("Statement.executeQuery",
				startTime, transTime, ksql, sql, sql.length());

		boolean isTestConnection=false;
		boolean isRealTest=false;
		
		if("SELECT 1 FROM DUAL".equals(sql)
				||"SELECT 1 FROM SYSIBM.SYSDUMMY1".equals(sql)
				||"SELECT 1".equals(sql)) {
			isTestConnection=true;
			Integer connId=Integer.valueOf(conn_id);
			synchronized (conn2TestRecordMap) {
			Long testTime=conn2TestRecordMap.get(connId);
			if(testTime==null) {
				isRealTest=true;
				conn2TestRecordMap.put(connId,Long.valueOf(System.currentTimeMillis()));
			} else {
				long internal=System.currentTimeMillis()-testTime.longValue();
				if(internal<10*60*1000) {
					isRealTest=false;
				} else {
					isRealTest=true;
					conn2TestRecordMap.put(connId,Long.valueOf(System.currentTimeMillis()));
				}
			}
			}
		}
		
		//每个连接10分钟内只真实执行一次测试SQL
		KDResultSet rtnVal;
		if(!isTestConnection||(isTestConnection&&isRealTest)) {
			try {
				// A non-null driver result set is wrapped in a KDResultSet tied to this statement.
				ResultSet rs = stmt.executeQuery(sql);
				if (rs != null)
					rtnVal = new KDResultSet(rs, this);
				else
					rtnVal = null;
			} catch (SQLException ex) {
				logSQLException(logItem, ex, sql, ksql);
				throw ex;
			} finally {
				endLog(logItem, startTime, ksql, 0, sql);
			}
		} else {
			// A skipped test gets a KDResultSet over an InternalDataResultSet with one VARCHAR
			// column instead of null, so callers can still iterate it.
			String[] strVec={""}; //临时建个空表
			int[] intVec={java.sql.Types.VARCHAR};
			InternalDataResultSet internal=new InternalDataResultSet(strVec,intVec);
			rtnVal=new KDResultSet(internal,this);
		}
		return rtnVal;
	}
	/**
	 * Looks up this connection in the KSqlMonitor map, which may be null, and replaces its
	 * lastStmtInfo with a new StatementInfo for the given text. close later stamps that object's
	 * closed time.
	 */
	protected void activateConnectionTrace(String sql) throws SQLException {
		final Map activateConnInfoMap = KSqlMonitor
				.getActivateConnectionMap();
		if (activateConnInfoMap != null) {
			final ConnectionInfo connInfo = (ConnectionInfo) activateConnInfoMap
					.get(getConnection());
			if (connInfo != null) {
				connInfo.lastStmtInfo = new StatementInfo(sql);
			}
		}
	}
	/**
	 * Follows the same pipeline as execute, without the test throttle or the multi-statement
	 * shapes. rtnVal starts at 0, so a failed call logs zero, which endLog treats as no count.
	 */
	@Override
	public int executeUpdate(String ksql) throws SQLException
	{
		checkInterrupt();
		long startTime = System.currentTimeMillis();
		String sql = getSql(ksql);
		// 做VT修饰
		sql = VTUtil.decorate(sql, dbType);
		long transTime = System.currentTimeMillis();

		LogItem logItem = beginLog("Statement.executeUpdate",
				startTime, transTime, ksql, sql, sql.length());

		int rtnVal = 0;
		try {
			if (VTUtil.needNewTransaction(cn, dbType, sql)) {
				rtnVal = getStmtByNativeDataSource().executeUpdate(sql);
				cn.getConnectionByNativeDataSource().commit();
			} else {
				rtnVal = stmt.executeUpdate(sql);
			}
		} catch (SQLException ex) {
			logSQLException(logItem, ex, sql, ksql);
			throw ex;
		} finally {
			if (logItem != null) {
				endLog(logItem, startTime, ksql, rtnVal, sql);
			}
		}

		return rtnVal;
	}

	@Override
	public Connection getConnection() throws SQLException
	{
		return cn;
	}

	@Override
	public int getFetchDirection() throws SQLException
	{
		return stmt.getFetchDirection();
	}

	@Override
	public int getFetchSize() throws SQLException
	{
		return stmt.getFetchSize();
	}

	@Override
	public int getMaxFieldSize() throws SQLException
	{
		return stmt.getMaxFieldSize();
	}

	@Override
	public int getMaxRows() throws SQLException
	{
		return stmt.getMaxRows();
	}

	@Override
	public boolean getMoreResults() throws SQLException
	{
		return stmt.getMoreResults();
	}

	@Override
	public int getQueryTimeout() throws SQLException
	{
		return stmt.getQueryTimeout();
	}

	/**
	 * Wraps a non-null result in a new KDResultSet on each call; a null result stays null.
	 */
	@Override
	public ResultSet getResultSet() throws SQLException
	{
		ResultSet rs = stmt.getResultSet();
		if (rs == null)
			return null;
		return new KDResultSet(rs, this);
	}

	@Override
	public int getResultSetConcurrency() throws SQLException
	{
		return stmt.getResultSetConcurrency();
	}

	@Override
	public int getResultSetType() throws SQLException
	{
		return stmt.getResultSetType();
	}

	@Override
	public int getUpdateCount() throws SQLException
	{
		return stmt.getUpdateCount();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException
	{
		return stmt.getWarnings();
	}

	@Override
	public void setCursorName(String name) throws SQLException
	{
		stmt.setCursorName(name);
	}

	@Override
	public void setEscapeProcessing(boolean enable) throws SQLException
	{
		stmt.setEscapeProcessing(enable);
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException
	{
		stmt.setFetchDirection(direction);
	}

	@Override
	public void setFetchSize(int rows) throws SQLException
	{
		stmt.setFetchSize(rows);
	}

	@Override
	public void setMaxFieldSize(int max) throws SQLException
	{
		stmt.setMaxFieldSize(max);
	}

	@Override
	public void setMaxRows(int max) throws SQLException
	{
		stmt.setMaxRows(max);
	}

	/**
	 * For PostgreSQL the call is ignored, so the timeout set in the constructor stays in force;
	 * other types pass the value through.
	 */
	@Override
	public void setQueryTimeout(int seconds) throws SQLException
	{
		if(this.dbType != DbType.PostgreSQL)
			stmt.setQueryTimeout(seconds);
	}

	/**
	 * The key-returning execute and update overloads mirror the single-argument forms and pass the
	 * extra argument to whichever statement needNewTransaction selects.
	 */
	@Override
	public boolean execute(String ksql, int autoGeneratedKeys) throws SQLException
	{
		checkInterrupt();
		long startTime = System.currentTimeMillis();
		String sql = getSql(ksql);
		// 做VT修饰
		sql = VTUtil.decorate(sql, dbType);
		long transTime = System.currentTimeMillis();

		LogItem logItem = beginLog("Statement.execute",
				startTime, transTime, ksql, sql, sql.length());

		boolean rtnVal;
		try {
			if (VTUtil.needNewTransaction(cn, dbType, sql)) {
				rtnVal = getStmtByNativeDataSource().execute(sql, autoGeneratedKeys);
				cn.getConnectionByNativeDataSource().commit();
			} else {
				rtnVal = stmt.execute(sql, autoGeneratedKeys);
			}
		} catch (SQLException ex) {
			logSQLException(logItem, ex, sql, ksql);
			throw ex;
		} finally {
			if (logItem != null) {
				endLog(logItem, startTime, ksql, stmt.getUpdateCount(), sql);
			}
		}

		return rtnVal;
	}

	@Override
	public boolean execute(String ksql, int[] columnIndexes) throws SQLException
	{
		checkInterrupt();
		long startTime = System.currentTimeMillis();
		String sql = getSql(ksql);
		// 做VT修饰
		sql = VTUtil.decorate(sql, dbType);
		long transTime = System.currentTimeMillis();

		LogItem logItem = beginLog("Statement.execute",
				startTime, transTime, ksql, sql, sql.length());

		boolean rtnVal;
		try {
			if (VTUtil.needNewTransaction(cn, dbType, sql)) {
				rtnVal = getStmtByNativeDataSource().execute(sql, columnIndexes);
				cn.getConnectionByNativeDataSource().commit();
			} else {
				rtnVal = stmt.execute(sql, columnIndexes);
			}
		} catch (SQLException ex) {
			logSQLException(logItem, ex, sql, ksql);
			throw ex;
		} finally {
			if (logItem != null) {
				endLog(logItem, startTime, ksql, stmt.getUpdateCount(), sql);
			}
		}

		return rtnVal;
	}

	@Override
	public boolean execute(String ksql, String[] columnNames) throws SQLException
	{
		checkInterrupt();
		long startTime = System.currentTimeMillis();
		String sql = getSql(ksql);
		// 做VT修饰
		sql = VTUtil.decorate(sql, dbType);
		long transTime = System.currentTimeMillis();

		LogItem logItem = beginLog("Statement.execute",
				startTime, transTime, ksql, sql, sql.length());

		boolean rtnVal;
		try {
			if (VTUtil.needNewTransaction(cn, dbType, sql)) {
				rtnVal = getStmtByNativeDataSource().execute(sql, columnNames);
				cn.getConnectionByNativeDataSource().commit();
			} else {
				rtnVal = stmt.execute(sql, columnNames);
			}
		} catch (SQLException ex) {
			logSQLException(logItem, ex, sql, ksql);
			throw ex;
		} finally {
			if (logItem != null) {
				endLog(logItem, startTime, ksql, stmt.getUpdateCount(), sql);
			}
		}

		return rtnVal;
	}

	@Override
	public int executeUpdate(String ksql, int autoGeneratedKeys) throws SQLException
	{
		checkInterrupt();
		long startTime = System.currentTimeMillis();
		String sql = getSql(ksql);
		// 做VT修饰
		sql = VTUtil.decorate(sql, dbType);
		long transTime = System.currentTimeMillis();

		LogItem logItem = beginLog("Statement.executeUpdate",
				startTime, transTime, ksql, sql, sql.length());

		int rtnVal = 0;
		try {
			if (VTUtil.needNewTransaction(cn, dbType, sql)) {
				rtnVal = getStmtByNativeDataSource().executeUpdate(sql, autoGeneratedKeys);
				cn.getConnectionByNativeDataSource().commit();
			} else {
				rtnVal = stmt.executeUpdate(sql,autoGeneratedKeys);
			}
		} catch (SQLException ex) {
			logSQLException(logItem, ex, sql, ksql);
			throw ex;
		} finally {
			// Unlike the single-argument executeUpdate, endLog is called without a null check
			// here; it returns early on a null item.
			endLog(logItem, startTime, ksql, rtnVal, sql);
		}

		return rtnVal;
	}

	@Override
	public int executeUpdate(String ksql, int[] columnIndexes) throws SQLException
	{
		checkInterrupt();
		long startTime = System.currentTimeMillis();
		String sql = getSql(ksql);
		// 做VT修饰
		sql = VTUtil.decorate(sql, dbType);
		long transTime = System.currentTimeMillis();

		LogItem logItem = beginLog("Statement.executeUpdate",
				startTime, transTime, ksql, sql, sql.length());

		int rtnVal = 0;
		try {
			if (VTUtil.needNewTransaction(cn, dbType, sql)) {
				rtnVal = getStmtByNativeDataSource().executeUpdate(sql, columnIndexes);
				cn.getConnectionByNativeDataSource().commit();
			} else {
				rtnVal = stmt.executeUpdate(sql, columnIndexes);
			}
		} catch (SQLException ex) {
			logSQLException(logItem, ex, sql, ksql);
			throw ex;
		} finally {
			endLog(logItem, startTime, ksql, rtnVal, sql);
		}

		return rtnVal;
	}

	@Override
	public int executeUpdate(String ksql, String[] columnNames) throws SQLException
	{
		checkInterrupt();
		long startTime = System.currentTimeMillis();
		String sql = getSql(ksql);
		// 做VT修饰
		sql = VTUtil.decorate(sql, dbType);
		long transTime = System.currentTimeMillis();

		LogItem logItem = beginLog("Statement.executeUpdate",
				startTime, transTime, ksql, sql, sql.length());

		int rtnVal = 0;
		try {
			if (VTUtil.needNewTransaction(cn, dbType, sql)) {
				rtnVal = getStmtByNativeDataSource().executeUpdate(sql, columnNames);
				cn.getConnectionByNativeDataSource().commit();
			} else {
				rtnVal = stmt.executeUpdate(sql, columnNames);
			}
			// Sets the count on the item before endLog, which copies the same value again when it
			// is non-zero.
			if(ConnectionLogger.isValid())
			{
				if (logItem != null) {
					logItem.updateCount = rtnVal;
				}
			}
		} catch (SQLException ex) {
			logSQLException(logItem, ex, sql, ksql);
			throw ex;
		} finally {
			endLog(logItem, startTime, ksql, rtnVal, sql);
		}

		return rtnVal;
	}

	/**
	 * Keys are read only from the wrapped statement and returned unwrapped, unlike getResultSet.
	 */
	@Override
	public ResultSet getGeneratedKeys() throws SQLException
	{
		return stmt.getGeneratedKeys();
	}

	@Override
	public boolean getMoreResults(int current) throws SQLException
	{
		return stmt.getMoreResults(current);
	}

	@Override
	public int getResultSetHoldability() throws SQLException
	{
		return stmt.getResultSetHoldability();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		return stmt.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return stmt.isWrapperFor(iface);
	}

	@Override
	public boolean isClosed() throws SQLException
	{
		return stmt.isClosed();
	}

	@Override
	public void setPoolable(boolean poolable) throws SQLException
	{
		stmt.setPoolable(poolable);
	}
	
	@Override
	public boolean isPoolable() throws SQLException
	{
		return stmt.isPoolable();
	}

	/**
	 * Does nothing here, and isCloseOnCompletion always reports false.
	 */
	@Override
	public void closeOnCompletion() throws SQLException
	{
	}
	
	@Override
	public boolean isCloseOnCompletion() throws SQLException
	{
		return false;
	}
}
