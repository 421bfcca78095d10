/*
 * Routes database operations for subclasses, with a per-thread switch that can bar a thread from
 * database use. Only extractQuery is abstract; every other operation has a default body that
 * returns null, zero or false unless a subclass overrides it. checkAccessible reads the same
 * thread-local flag that setAccessible writes, so a thread that passed false fails every later
 * check until it passes true again.
 */
package kd.bos.db;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algo.DataSet;
import kd.bos.audit.Auditable;
import kd.bos.db.extract.ExtractQuery;
import kd.bos.trace.TraceSpan;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.QueryTimeout;

abstract class DBImplBase {
    // 标记线程调用过 setAccessible(false) 方法
    private ThreadLocal<AtomicBoolean> thAccessible = ThreadLocals.create(() -> new AtomicBoolean(true));

    void setAccessible(boolean accessible) {
        // Mutates the thread's existing flag in place rather than replacing the thread-local
        // value.
        AtomicBoolean b = thAccessible.get();
        b.set(accessible);
    }

    void checkAccessible(String sql) {
        // The SQL text is only used in the message, so the failure names the thread and the
        // statement it tried to run.
        if (!thAccessible.get().get()) {
            throw new IllegalArgumentException("[" + Thread.currentThread() + "]线程, DB已被设置为不可使用: " + sql);
        }
    }

    /**
     * 集成默认的默认超时时间
     * @param seconds 单位：秒
     */
    QueryTimeout timeout(int seconds) {
        // The default gives no timeout object at all.
        return null;
    }

    /**
     * 记录需要记录的SQL
     * @param sqlOut
     */
    void setSqlOut(boolean sqlOut) {
    }

    boolean isSqlOut() {
        return false;
    }

    void setSplittingReadEnable(boolean enable) {
    }

    boolean isSplittingReadEnable() {
        return false;
    }

    boolean isSplittingReadOnlyFirst() {
        return false;
    }

    void setSqlLogger(SqlLogger sqlLogger) {
    }

    List<String> getPrimaryKeys(DBRoute dbRoute, String table, TraceSpan ts) {
        return null;
    }

    <T> T query(DBRoute dbRoute, String sql, Object[] params, ResultSetHandler<T> rh, TraceSpan ts) {
        return null;
    }

    DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params, SplittingReadConnectionProvider srcp, QueryMeta queryMeta, TraceSpan ts) {
        return null;
    }

    PeekingDataSet queryPeekingDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params, int peekingSize, SplittingReadConnectionProvider srcp, QueryMeta queryMeta, TraceSpan ts) {
        return null;
    }


    /**
     * Every concrete subclass must supply this; a failure surfaces as SQLException.
     */
    abstract List<ExtractQuery> extractQuery(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts) throws SQLException;

    int update(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts) {
        return 0;
    }

    boolean execute(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts) {
        return false;
    }

    int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList, TraceSpan ts) {
        return null;
    }

    DefaultPreparedBatch prepareBatch(DBRoute dbRoute, String sql, TraceSpan ts, Auditable audit) {
        return null;
    }

    boolean exitsTable(DBRoute dbRoute, String tableName, TraceSpan ts) {
        return false;
    }

    boolean existsIndex(DBRoute dbRoute, String tableName, String indexName, TraceSpan ts) {
        return false;
    }

    <T> T callWithDBContext(DBRoute dbRoute, boolean readOnly, Callable<T> callable) throws Exception {
        return null;
    }

    int genIntId(String tableName) {
        return 0;
    }

    int[] genIntIds(String tableName, int count) {
        return null;
    }

    long genLongId(String tableName) {
        return 0;
    }

    long[] genLongIds(String tableName, int count) {
        return null;
    }

    String genStringId(String tableName) {
        return null;
    }

    String[] genStringIds(String tableName, int count) {
        return null;
    }
}
