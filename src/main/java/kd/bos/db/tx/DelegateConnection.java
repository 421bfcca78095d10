/*
 * Wraps one pooled JDBC connection for a TXContext, passing nearly all Connection calls straight
 * to it while adding bookkeeping around its life. The context's stats see the wrapper when it is
 * built and again when realClose hands the pooled connection back; close only lowers the reference
 * count and leaves ending to ctx.tryCloseOutTXConnection. realClose is the only place in this
 * class that calls close on the pooled connection. Along the way the wrapper keeps the last 100
 * statements of each of two kinds for toString, and every write statement for getWriteSqlList.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceMXBeanImpl;
import kd.bos.xdb.datasource.DBType;

/**
 * A pooled connection handed out by a TXContext. Each hand-out raises the reference count and each
 * close lowers it. Outside a transaction the last close commits (or rolls back) what was written
 * and returns the connection to the pool; inside one the connection stays open until the
 * transaction root ends and calls realClose.
 */
public class DelegateConnection implements Connection {

    /**
     * Shared counter: incrementAndGet makes the first id 1 and keeps ids distinct across threads.
     */
    private static final AtomicLong idseq = new AtomicLong();
    /**
     * Cap for sqlList and closeLaterExecutedSqlList; the 101st entry pushes out the oldest.
     */
    private static final int max_sql_count = 100;

    private final long id = idseq.incrementAndGet();
    private final TXContext ctx;
    private final Connection con;
    private final String routeKey;
    private final boolean readOnly;
    private final DBConfig dbConfig;
    private final ParallelConnectionSupplier parallelConnectionSupplier;

    /**
     * Outstanding hand-outs: incRef raises it, close lowers it but never below zero.
     */
    private int ref;
    /**
     * Set once by realClose and never cleared, which makes a second realClose do nothing and stops
     * close from asking the context again.
     */
    private boolean callClosed;
    /**
     * Becomes true on the first setWrited call and nothing in this class resets it.
     */
    private boolean writed;
    /**
     * Every write statement, with no cap, unlike the two lists below.
     */
    private final List<String> writeSqlList = new ArrayList<>();
    private final LinkedList<String> sqlList = new LinkedList<>();
    private final LinkedList<String> closeLaterExecutedSqlList = new LinkedList<>();
    /**
     * Run in the order they were added, once, when realClose runs.
     */
    private final List<AutoCloseable> beforeReleaseListeners = new ArrayList<>();

    DelegateConnection(TXContext ctx, Connection con, String routeKey, boolean readOnly, DBConfig dbConfig,
            ParallelConnectionSupplier parallelConnectionSupplier) {
        this.ctx = ctx;
        this.con = con;
        this.routeKey = routeKey;
        this.readOnly = readOnly;
        this.dbConfig = dbConfig;
        this.parallelConnectionSupplier = parallelConnectionSupplier;
        // Building the wrapper counts as a request in the context's stats; realClose records the
        // matching return.
        ctx.getStat().requestConnection(this);
        // The creation record is kept only while the MXBean has connection thread stacks enabled.
        if (DataSourceMXBeanImpl.get().isEnableConnectionThreadStack()) {
            DataSourceMXBeanImpl.statConnectionOnCreate(this);
        }
    }

    public long id() {
        return id;
    }

    /**
     * Package-private, so only code in this package can add a reference.
     */
    void incRef() {
        ref++;
    }

    public int getRef() {
        return ref;
    }

    @Override
    public void close() throws SQLException {
        close(false);
    }

    /**
     * Releases one reference. The last release outside a transaction ends the connection, rolling
     * back its writes when shouldRollback is set.
     */
    public void close(boolean shouldRollback) throws SQLException {
        // The guard keeps extra closes from driving the count negative; with ref at 1, a first
        // close gives 0 and a second leaves it at 0.
        if (ref > 0) {
            ref--;
        }
        // Inside a transaction nothing happens here even at zero; once realClose has run, a later
        // close does not reach the context again.
        if (ref == 0 && !ctx.isInTX() && !callClosed) {
            ctx.tryCloseOutTXConnection(this, shouldRollback, false);
        }
    }

    /**
     * Runs the before-release listeners and returns the connection to the pool; later calls do
     * nothing.
     */
    public void realClose() throws SQLException {
        // The flag is set before any listener runs, so a listener that calls realClose again
        // returns at once.
        if (callClosed) {
            return;
        }
        callClosed = true;
        try {
            for (AutoCloseable listener : beforeReleaseListeners) {
                try {
                    // Listeners run in the order they were added.
                    listener.close();
                } catch (Exception e) {
                    // a failing listener must not keep the connection from the pool
                }
            }
            // Drops the listener references once they have run.
            beforeReleaseListeners.clear();
        } finally {
            // The nested finally blocks close the pooled connection even if the listener loop ends
            // abruptly, and record the return in stats even if that close throws.
            try {
                con.close();
            } finally {
                ctx.getStat().returnConnection(this);
            }
        }
    }

    public boolean hasCallClosed() {
        return callClosed;
    }

    @Override
    public boolean isClosed() throws SQLException {
        // Reports closed as soon as realClose has run, whatever the pooled connection says.
        return callClosed || con.isClosed();
    }

    public boolean isWrited() {
        return writed;
    }

    /**
     * Each call appends, so a statement run twice appears twice.
     */
    public void setWrited(String sql) {
        this.writed = true;
        writeSqlList.add(sql);
    }

    public List<String> getWriteSqlList() {
        return writeSqlList;
    }

    public void addSql(String sql) {
        addLast(sqlList, sql);
    }

    public void addCloseLaterExecutedSql(String sql) {
        addLast(closeLaterExecutedSqlList, sql);
    }

    /**
     * With 100 entries held, adding one more gives 101 and removeFirst drops the oldest, leaving
     * the latest 100.
     */
    private static void addLast(LinkedList<String> list, String sql) {
        list.add(sql);
        if (list.size() > max_sql_count) {
            list.removeFirst();
        }
    }

    public void addBeforeReleaseListener(AutoCloseable listener) {
        beforeReleaseListeners.add(listener);
    }

    public DBConfig getDBConfig() {
        return dbConfig;
    }

    public DBType getDBType() {
        // Maps the configured type to the xdb DBType; any value other than the three named cases
        // maps to mysql.
        switch (dbConfig.getDBType()) {
        case Oracle:
            return DBType.oracle;
        case PostgreSQL:
            return DBType.postgresql;
        case DM:
            return DBType.dm;
        default:
            return DBType.mysql;
        }
    }

    public String getRouteKey() {
        return routeKey;
    }

    /**
     * The database URL without its parameters.
     */
    public String getSimpleURL() throws SQLException {
        // Everything from the first '?' on is cut, so "db?a=1" becomes "db"; a URL with no '?' or
        // a null URL is returned as it is.
        String url = con.getMetaData().getURL();
        int p = url == null ? -1 : url.indexOf('?');
        return p == -1 ? url : url.substring(0, p);
    }

    public Propagation getTXPropagation() {
        return ctx.propagation();
    }

    public boolean inTX() {
        return ctx.isInTX();
    }

    /**
     * The read-only choice fixed when the wrapper was built, unlike isReadOnly, which asks the
     * driver.
     */
    public boolean currentIsUseForReadOnly() {
        return readOnly;
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return con.getAutoCommit();
    }

    @Override
    public java.sql.DatabaseMetaData getMetaData() throws SQLException {
        return con.getMetaData();
    }

    @Override
    public String toString() {
        // Includes the last recorded statements of both lists and the config text, so the output
        // can be long.
        return "DelegateConnection#" + id + "{routeKey=" + routeKey + ", readOnly=" + readOnly + ", ref=" + ref
                + ", writed=" + writed + ", closed=" + callClosed + ", db=" + dbConfig + ", sql=" + sqlList
                + ", closeLaterSql=" + closeLaterExecutedSqlList + "}";
    }

    @Override
    public void abort(java.util.concurrent.Executor executor) throws java.sql.SQLException {
        // Goes to the pooled connection directly and changes neither ref nor callClosed.
        con.abort(executor);
    }

    @Override
    public void clearWarnings() throws java.sql.SQLException {
        con.clearWarnings();
    }

    @Override
    public void commit() throws java.sql.SQLException {
        // Goes straight to the pooled connection and leaves writed and writeSqlList as they are.
        con.commit();
    }

    @Override
    public java.sql.Array createArrayOf(java.lang.String typeName, java.lang.Object[] elements) throws java.sql.SQLException {
        return con.createArrayOf(typeName, elements);
    }

    @Override
    public java.sql.Blob createBlob() throws java.sql.SQLException {
        return con.createBlob();
    }

    @Override
    public java.sql.Clob createClob() throws java.sql.SQLException {
        return con.createClob();
    }

    @Override
    public java.sql.NClob createNClob() throws java.sql.SQLException {
        return con.createNClob();
    }

    @Override
    public java.sql.SQLXML createSQLXML() throws java.sql.SQLException {
        return con.createSQLXML();
    }

    @Override
    public java.sql.Statement createStatement() throws java.sql.SQLException {
        return con.createStatement();
    }

    @Override
    public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws java.sql.SQLException {
        return con.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency) throws java.sql.SQLException {
        return con.createStatement(resultSetType, resultSetConcurrency);
    }

    @Override
    public java.sql.Struct createStruct(java.lang.String typeName, java.lang.Object[] attributes) throws java.sql.SQLException {
        return con.createStruct(typeName, attributes);
    }

    @Override
    public java.lang.String getCatalog() throws java.sql.SQLException {
        return con.getCatalog();
    }

    @Override
    public java.util.Properties getClientInfo() throws java.sql.SQLException {
        return con.getClientInfo();
    }

    @Override
    public java.lang.String getClientInfo(java.lang.String name) throws java.sql.SQLException {
        return con.getClientInfo(name);
    }

    @Override
    public int getHoldability() throws java.sql.SQLException {
        return con.getHoldability();
    }

    @Override
    public int getNetworkTimeout() throws java.sql.SQLException {
        return con.getNetworkTimeout();
    }

    @Override
    public java.lang.String getSchema() throws java.sql.SQLException {
        return con.getSchema();
    }

    @Override
    public int getTransactionIsolation() throws java.sql.SQLException {
        return con.getTransactionIsolation();
    }

    @Override
    public java.util.Map<java.lang.String, java.lang.Class<?>> getTypeMap() throws java.sql.SQLException {
        return con.getTypeMap();
    }

    @Override
    public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
        return con.getWarnings();
    }

    @Override
    public boolean isReadOnly() throws java.sql.SQLException {
        // Asks the driver, not the readOnly field set at construction.
        return con.isReadOnly();
    }

    @Override
    public boolean isValid(int timeout) throws java.sql.SQLException {
        return con.isValid(timeout);
    }

    @Override
    public boolean isWrapperFor(java.lang.Class<?> iface) throws java.sql.SQLException {
        // Only the pooled connection is asked; the wrapper's own type is not matched here.
        return con.isWrapperFor(iface);
    }

    @Override
    public java.lang.String nativeSQL(java.lang.String sql) throws java.sql.SQLException {
        return con.nativeSQL(sql);
    }

    @Override
    public java.sql.CallableStatement prepareCall(java.lang.String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws java.sql.SQLException {
        return con.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public java.sql.CallableStatement prepareCall(java.lang.String sql, int resultSetType, int resultSetConcurrency) throws java.sql.SQLException {
        return con.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public java.sql.CallableStatement prepareCall(java.lang.String sql) throws java.sql.SQLException {
        return con.prepareCall(sql);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(java.lang.String sql, int[] columnIndexes) throws java.sql.SQLException {
        return con.prepareStatement(sql, columnIndexes);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(java.lang.String sql, java.lang.String[] columnNames) throws java.sql.SQLException {
        return con.prepareStatement(sql, columnNames);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(java.lang.String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws java.sql.SQLException {
        return con.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(java.lang.String sql, int resultSetType, int resultSetConcurrency) throws java.sql.SQLException {
        return con.prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(java.lang.String sql, int autoGeneratedKeys) throws java.sql.SQLException {
        return con.prepareStatement(sql, autoGeneratedKeys);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(java.lang.String sql) throws java.sql.SQLException {
        return con.prepareStatement(sql);
    }

    @Override
    public void releaseSavepoint(java.sql.Savepoint savepoint) throws java.sql.SQLException {
        con.releaseSavepoint(savepoint);
    }

    @Override
    public void rollback() throws java.sql.SQLException {
        // Goes straight to the pooled connection and leaves writed and writeSqlList as they are.
        con.rollback();
    }

    @Override
    public void rollback(java.sql.Savepoint savepoint) throws java.sql.SQLException {
        con.rollback(savepoint);
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws java.sql.SQLException {
        // Changes the pooled connection itself, so the setting stays on it after the wrapper is
        // done.
        con.setAutoCommit(autoCommit);
    }

    @Override
    public void setCatalog(java.lang.String catalog) throws java.sql.SQLException {
        con.setCatalog(catalog);
    }

    @Override
    public void setClientInfo(java.lang.String name, java.lang.String value) throws java.sql.SQLClientInfoException {
        con.setClientInfo(name, value);
    }

    @Override
    public void setClientInfo(java.util.Properties properties) throws java.sql.SQLClientInfoException {
        con.setClientInfo(properties);
    }

    @Override
    public void setHoldability(int holdability) throws java.sql.SQLException {
        con.setHoldability(holdability);
    }

    @Override
    public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws java.sql.SQLException {
        con.setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public void setReadOnly(boolean readOnly) throws java.sql.SQLException {
        con.setReadOnly(readOnly);
    }

    @Override
    public java.sql.Savepoint setSavepoint() throws java.sql.SQLException {
        return con.setSavepoint();
    }

    @Override
    public java.sql.Savepoint setSavepoint(java.lang.String name) throws java.sql.SQLException {
        return con.setSavepoint(name);
    }

    @Override
    public void setSchema(java.lang.String schema) throws java.sql.SQLException {
        con.setSchema(schema);
    }

    @Override
    public void setTransactionIsolation(int level) throws java.sql.SQLException {
        con.setTransactionIsolation(level);
    }

    @Override
    public void setTypeMap(java.util.Map<java.lang.String, java.lang.Class<?>> map) throws java.sql.SQLException {
        con.setTypeMap(map);
    }

    @Override
    public <T> T unwrap(java.lang.Class<T> iface) throws java.sql.SQLException {
        // Unwrapping is left to the pooled connection; asking for DelegateConnection itself is not
        // answered with this wrapper.
        return con.unwrap(iface);
    }

}
