/*
 * Tracks one level of a nested transaction and the JDBC connections it hands out. Each context
 * records its propagation, its parent and a root found by walking parents up to the first
 * REQUIRES_NEW or NOT_SUPPORTED node. Connection requests resolve a TransactionManager that lives
 * in the root's tmMap under tenant#account#route. Each manager keeps one read-write connection,
 * read connections per route, and the tables already written so that later reads of them use the
 * read-write connection. end() blocks new connections, refuses uncommitted writes on more than one
 * database, commits or rolls back and closes the managers this context owns, and calls the root's
 * commit listeners around that; close() adds onEnded.
 */
package kd.bos.db.tx;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.db.datasource.DataSourceInfo;
import kd.bos.db.datasource.DataSourceInfoProvider;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.KDExceptionKit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

final class TXContext implements AutoCloseable {

    private static Log logger = LogFactory.getLog(TXContext.class);

    // TX上下文Id序列
    private static final AtomicLong idseq = new AtomicLong();

    // 是否记录TX创建时的调用栈
    private static final String tx_log_stack = "TX.log.stack";
    /**
     * Boolean.valueOf(null) is false, so stack capture stays off unless the property is set to
     * "true". The listener re-reads the property each time the configuration reports a change to
     * that key.
     */
    private static boolean log_stack = false;
    static {
        log_stack = Boolean.valueOf(System.getProperty(tx_log_stack));
        ConfigurationUtil.observeChange(tx_log_stack, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                log_stack = Boolean.valueOf(System.getProperty(tx_log_stack));
            }
        });
    }

    /**
     * Created by the outermost context and inherited by every descendant, so one statistics object
     * covers the whole nesting chain.
     */
    private TXStat txStat;
    private String txStack;
    private String endError; // 结束事务时异常

    private Propagation propagation;

    private TXContext parent; // 嵌套事务父事务

    /**
     * Set once in the constructor by peekTMRoot. Managers and commit listeners are stored on this
     * node, and rollback marks propagate up to it.
     */
    private TXContext transRootCtx; // 事务的root，同一个事务root是唯一的

    /**
     * Only filled on root contexts, because addCommitListener always adds to the root's list. It
     * is emptied by onEnded.
     */
    private List<CommitListener> clList = new LinkedList<>();
    private boolean ended = false; // 是否已经结束（关闭）
    private boolean halt = false; // 是否中止（之后不可再获取连接）

    private TXHandle handle;
    private long id; // TX上下文ID
    /**
     * Only stored and returned here.
     */
    private boolean readOnlyFirst;
    private String tag;
    // 按路由管理事务内的只读连接和读写连接
    private class TransactionManager {
        /**
         * Trimmed, lower-cased names of tables requested through a read-write connection.
         * canQueryOnReadOnlyDB checks reads against these names.
         */
        private Set<String> updatedTables = new HashSet<>();
        private TXContext rootCtx;
        private DataSourceInfoProvider cp;
        /**
         * Already normalized by getOrCreateRootTM. getConnection uses it as the route key for
         * every read-write connection.
         */
        private String rw_routeKey;
        /**
         * Keyed by route key. getSplittingReadConnection may instead use the sharing id when the
         * route key is already taken by another data source.
         */
        private Map<String, DelegateConnection> conR_map = new HashMap<>();
        private DelegateConnection conRW;

        private TransactionManager(String rw_routeKey, DataSourceInfoProvider cp,
                TXContext rootCtx) {
            this.rw_routeKey = rw_routeKey;
            this.cp = cp;
            this.rootCtx = rootCtx;
        }

        /**
         * Read connections close first. The read-write one closes in finally even if a read close
         * throws, but a throw stops the remaining reads from closing.
         */
        private void closeConnection() throws SQLException {
            try {
                for (DelegateConnection conR : conR_map.values()) {
                    conR.realClose();
                }
            } finally {
                if (conRW != null)
                    conRW.realClose();
            }
        }

        /**
         * Null or empty table lists always allow the read-only database. Names are normalized the
         * same way they are recorded, so after a write to " T_A" a read of "t_a" returns false.
         */
        private boolean canQueryOnReadOnlyDB(String... useTables) {
            if (useTables != null && useTables.length > 0)
                for (String table : useTables)
                    if (updatedTables.contains(table.trim().toLowerCase()))
                        return false;
            return true;
        }
        
        // 获取分流读连接，可复用同一配置的已有连接
        private DelegateConnection getSplittingReadConnection(DBConfig conf,
                DataSourceInfo dsi) {
            checkHalt();
            DelegateConnection con = null;
            for (DelegateConnection conR : conR_map.values())
                if (isTheSameDBConfig(conR, conf)) {
                    con = conR;
                    break;
                }
            if (con == null)
                if (isTheSameDBConfig(conRW, conf))
                    con = conRW;
            try {
                // Remembers whether a match existed before a closed match is replaced. A
                // replacement then goes under the route key, not the sharing id.
                boolean findShared = con != null;
                if (con == null || con.isClosed()) {
                    try (TraceSpan ts = Tracer.create("DB", "dogetconnection")) {
                        con = new DelegateConnection(TXContext.this,
                                dsi.getDataSource().getConnection(), conf.getRouteKey(),
                                conf.isReadOnly(), dsi.getDBConfig(),
                                () -> dsi.getDataSource().getConnection());
                    }
                    // A writable config on this manager's own read-write route becomes conRW;
                    // anything else is kept as a read connection.
                    if (!conf.isReadOnly() && rw_routeKey.equals(conf.getRouteKey()))
                        conRW = con;
                    else {
                        String key = conf.getRouteKey();
                        // Stops a different data source from overwriting an entry. Example: "r1"
                        // already maps to sharing id A, and a new config for "r1" with sharing id
                        // B is stored under key B.
                        if (!findShared && conR_map.containsKey(key))
                            key = conf.getSharingId();// some routeKey share a physical/real datasource
                        conR_map.put(key, con);
                    }
                }
                // incRef is called on both reused and newly opened connections before they are
                // returned.
                con.incRef();
                return con;
            } catch (Exception e) {
                throw KDExceptionKit.wrapRuntimeException(e);
            }
        }

        /**
         * Checks the root's halt flag, not this context's, so once the owning root starts end() no
         * manager of it opens or reuses connections.
         */
        private void checkHalt() {
            if (rootCtx.halt) {
                IllegalArgumentException e = new IllegalArgumentException("TX已结束，不可再获取数据连接。");
                logger.error(e);
                throw e;
            }
        }

        /**
         * A null connection never matches. conf must be non-null.
         */
        private boolean isTheSameDBConfig(DelegateConnection con, DBConfig conf) {
            if (con == null)
                return false;
            return conf.getSharingId().equals(con.getDBConfig().getSharingId());
        }

        /**
         * Tables for a write are recorded before any connection is opened, so they count as
         * updated even if opening then fails.
         */
        private DelegateConnection getConnection(String tenantId, String r_routeKey,
                String accountId, boolean readOnly, String... useTables) {
            checkHalt();

            // 只读时若涉及已更新的表则改用读写连接；读写时记录更新的表
            if (readOnly) {
                if (!canQueryOnReadOnlyDB(useTables))
                    readOnly = false;
            } else {
                if (useTables != null && useTables.length > 0) {
                    for (String table : useTables) {
                        updatedTables.add(table.trim().toLowerCase());
                    }
                }
            }
            DelegateConnection con = readOnly ? conR_map.get(r_routeKey) : conRW;
            String routeKey = readOnly ? r_routeKey : rw_routeKey;

            try {
                if (con == null || con.isClosed()) {
                    // TX处于事务边界中，还要用原来的读写连接，可写的连接已经断开了，不能继续了！
                    if (inTX && !readOnly && con != null && con.isWrited()) {
                        String msg = "[读写型]数据库连接已断开: " + con;
                        logger.error(msg);
                        throw new RuntimeException(msg);
                    }

                    DataSourceInfo dsi = cp.getDataSourceInfo(tenantId, routeKey, accountId, readOnly);

                    try (TraceSpan ts = Tracer.create("DB", "dogetconnection")) {
                        con = new DelegateConnection(TXContext.this,
                                dsi.getDataSource().getConnection(), routeKey, readOnly,
                                dsi.getDBConfig(),
                                () -> dsi.getDataSource().getConnection());
                    }

                    if (readOnly)
                        conR_map.put(r_routeKey, con);
                    else
                        conRW = con;
                }
            } catch (Exception e) {
                // Cleanup errors are swallowed so that the original exception is the one wrapped
                // and thrown.
                try {
                    if (con != null && !con.hasCallClosed())
                        con.realClose();
                } catch (Exception e2) {
                }

                throw KDExceptionKit.wrapRuntimeException(e);
            }

            con.incRef();
            return con;
        }

        @Override
        public String toString() {
            return "TM{" + "updatedTables:" + updatedTables + ", conR_map:" + conR_map + ", conRW:"
                    + conRW + "}";
        }
    }

    /**
     * Filled only on a context that is its own transRootCtx, because getOrCreateRootTM always
     * writes to the root's map. Other contexts keep it empty, so their end() touches no
     * connections.
     */
    private Map<String, TransactionManager> tmMap = new HashMap<>();

    private boolean inTX;
    private boolean isImplicitTX;
    /**
     * Set by markRollback. It is only read by end() and toString.
     */
    private boolean rollback; // 是否需要回滚

    TXContext(Propagation propagation, TXContext parent, String tag, boolean isImplicitTX) {
        this.id = idseq.incrementAndGet();
        // 无父事务或父事务不支持事务时，SUPPORTS/REQUIRED按REQUIRES_NEW处理
        if ((parent == null || parent.propagation == Propagation.NOT_SUPPORTED)
                && (propagation == Propagation.SUPPORTS || propagation == Propagation.REQUIRED)) {
            propagation = Propagation.REQUIRES_NEW;
        }
        this.propagation = propagation;
        this.parent = parent;
        this.isImplicitTX = isImplicitTX;
        // Must follow the assignments to propagation and parent, because peekTMRoot walks both.
        this.transRootCtx = peekTMRoot();
        this.tag = tag;

        this.txStat = parent == null ? new TXStat() : parent.txStat;
        // The second argument is true only when this context is its own root and was not created
        // implicitly.
        txStat.enter(this.id, transRootCtx == this && !isImplicitTX);
        
        switch (propagation) {
        case SUPPORTS:
            // By this point SUPPORTS always has a parent that is not NOT_SUPPORTED, so it takes on
            // the parent's state.
            inTX = parent != null ? parent.inTX : false;
            break;
        case REQUIRED:
            inTX = true;
            break;
        case REQUIRES_NEW:
            inTX = true;
            break;
        case NOT_SUPPORTED:
            inTX = false;
            break;
        }
        // 栈踪迹
        if (log_stack) {
            StringWriter sw = new StringWriter();
            sw.append("///" + Thread.currentThread().getName() + "#"
                    + new Date() + "#");
            new Exception().printStackTrace(new PrintWriter(sw));
            sw.append("///");
            this.txStack = sw.toString();
        }
    }

    TXContext getTransRoot() {
        return transRootCtx;
    }

    boolean isImplicitTX() {
        return isImplicitTX;
    }

    boolean isInTX() {
        return inTX;
    }

    // 标记回滚，并向上传递到事务root
    void markRollback() {
        // Walks up the parent chain to the root, marking each node. Example: root R, child C,
        // grandchild G, all REQUIRED: G.markRollback marks G, C and R. Each non-root node has a
        // parent because peekTMRoot only stops early at a node with a parent.
        this.rollback = true;
        if (this != transRootCtx)
            parent.markRollback();
    }

    void addCommitListener(CommitListener cl) {
        // Listeners always go to the root, so they fire when the root ends, not when this nested
        // context ends.
        peekTMRoot().clList.add(cl);
    }

    private boolean shouldTrace() {
        // Spans are created only when there are listeners, a trace is active and the endTX type is
        // enabled. Otherwise the listeners run without a span.
        return !clList.isEmpty() && Tracer.isTracing() && TraceConfig.isTypeEnable(trace_endTX);
    }
    
    private static final String trace_endTX = "endTX";

    /**
     * Runs before any commit in end(). A listener exception jumps to end()'s catch block, which
     * rolls back every owned connection.
     */
    private void preCommit() {
        if (shouldTrace()) {
            try (TraceSpan ts = Tracer.create(trace_endTX, "preCommit")) {
                for (CommitListener cl : clList)
                    cl.preCommit();
            }
        } else
            for (CommitListener cl : clList)
                cl.preCommit();
    }

    private void preRollback() {
        if (shouldTrace()) {
            try (TraceSpan ts = Tracer.create(trace_endTX, "preRollback")) {
                for (CommitListener cl : clList)
                    cl.preRollback();
            }
        } else
            for (CommitListener cl : clList)
                cl.preRollback();
    }

    private void onRollbacked() {
        if (shouldTrace()) {
            try (TraceSpan ts = Tracer.create(trace_endTX, "onRollbacked")) {
                for (CommitListener cl : clList)
                    cl.onRollbacked();
            }
        } else
            for (CommitListener cl : clList)
                cl.onRollbacked();
    }

    private void onCommitted() {
        if (shouldTrace()) {
            try (TraceSpan ts = Tracer.create(trace_endTX, "onCommitted")) {
                for (CommitListener cl : clList)
                    cl.onCommitted();
            }
        } else
            for (CommitListener cl : clList)
                cl.onCommitted();
    }

    void onEnded() {
        // Listeners get the final rollback flag. The list is cleared in finally, so even if a
        // listener throws, none of them runs twice.
        try {
            if (shouldTrace()) {
                try (TraceSpan ts = Tracer.create(trace_endTX, "onEnded")) {
                    ts.addTag("rollback", String.valueOf(rollback));
                    for (CommitListener cl : clList)
                        cl.onEnded(rollback);
                }
            } else
                for (CommitListener cl : clList)
                    cl.onEnded(rollback);
        } finally {
            clList.clear();
        }
    }
    
    DelegateConnection getConnection(String tenantId, String routeKey, String accountId,
            boolean readOnly, DataSourceInfoProvider connectionProvider, String... useTables) {
        // The manager is looked up, or created, under the route key after the provider's sharing
        // is applied.
        TransactionManager tm = getOrCreateRootTM(tenantId, routeKey, accountId, connectionProvider);
        return tm.getConnection(tenantId, routeKey, accountId, readOnly, useTables);
    }

    DelegateConnection getSplittingReadConnection(Set<DBConfig> dbConfigSet) {
        DataSourceInfo dsi = DataSourceFactory.getSplittingReadDataSourceInfo(dbConfigSet);
        DBConfig conf = dsi.getDBConfig();

        // The anonymous provider always returns the preselected data source and reports the
        // config's own route key as the shared key, so getOrCreateRootTM does not redirect.
        // Otherwise a plain read-write connection on that route is used.
        if (DB.isSplittingReadEnable() && DB.isSplittingReadOnlyFirst())
        {
            DataSourceInfoProvider dsp = new DataSourceInfoProvider() {
                @Override
                public DataSourceInfo getDataSourceInfo(String tenantId0, String routeKey0,
                        String accountId0, boolean readonly0) {
                    return dsi;
                }

                @Override
                public String getSharedRouteKey(String tenantId0, String routeKey0,
                        String accountId0) {
                    return conf.getRouteKey();
                }

            };

            TransactionManager tm = getOrCreateRootTM(conf.getTenantId(), conf.getRouteKey(),
                    conf.getAccountId(), dsp);
            return tm.getSplittingReadConnection(conf, dsi);
        }
        else
        {
            return getConnection(conf.getTenantId(), conf.getRouteKey(), conf.getAccountId(), false, TX.dsProvider);
        }
    }

    private TransactionManager getOrCreateRootTM(String tenantId, String routeKey, String accountId,
            DataSourceInfoProvider connectionProvider) {
        TXContext rootCtx = transRootCtx;
        // A null or empty route falls back to DBRoute.other's key. Normalizing here keeps keys
        // stable, so "BD " and "bd" map to the same manager.
        if (routeKey == null || routeKey.length() == 0)
            routeKey = DBRoute.other.getRouteKey();

        routeKey = routeKey.trim().toLowerCase();

        // Example: tenant t1, account a1, route "fi" gives the key "t1#a1#fi".
        String tmKey = tenantId + '#' + accountId + '#' + routeKey;
        TransactionManager rootTM = rootCtx.tmMap.get(tmKey);
        if (rootTM == null) {
            String sharedRouteKey = connectionProvider.getSharedRouteKey(tenantId, routeKey, accountId);
            // Routes that share a database end in one manager. Example: route "x" sharing "y" is
            // stored only under "t#a#y", so each lookup of "x" asks the provider again.
            if (!routeKey.equals(sharedRouteKey)) {
                // 改用共享的路由Key
                return getOrCreateRootTM(tenantId, sharedRouteKey, accountId, connectionProvider);
            }
            // The manager's read-write route is the shared route key.
            rootTM = new TransactionManager(routeKey, connectionProvider, rootCtx);
            rootCtx.tmMap.put(tmKey, rootTM);
        }
        return rootTM;
    }

    /**
     * 如果不使用REQUIRES_NEW 和NOT_SUPPORTED 传播，那么只有一个顶级TX！他们公用了一个顶级的TM！
     */
    private TXContext peekTMRoot() {
        // Example: top(REQUIRES_NEW) <- A(NOT_SUPPORTED) <- B(REQUIRED) <- C(SUPPORTS): B and C
        // resolve to A. A node without a parent is its own root whatever its propagation.
        TXContext cur = this;
        while (cur.parent != null) {
            switch (cur.propagation) {
            case REQUIRES_NEW:
            case NOT_SUPPORTED:
                return cur;
            default:
                cur = cur.parent;
            }
        }
        return cur;
    }

    boolean canQueryOnReadOnlyDB(String tenantId, String routeKey, String accountId,
            DataSourceInfoProvider connectionProvider, String... useTables) {
        // Creates the manager if it is absent, so calling this alone registers a manager on the
        // root.
        return getOrCreateRootTM(tenantId, routeKey, accountId, connectionProvider)
                .canQueryOnReadOnlyDB(useTables);
    }

    boolean tryCloseOutTXConnection(DelegateConnection specialConn, boolean shouldRollback, boolean implicit_last_rollbacked_committed) {
        try {
            // 仅适用于事务边界外的连接
            // 已回滚或已提交时不再处理
            if (!implicit_last_rollbacked_committed && specialConn.isWrited() && !specialConn.getAutoCommit()) {
                if (shouldRollback)
                    specialConn.rollback();
                else
                    specialConn.commit();
            }
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        } finally {
            try {
                specialConn.realClose();
            } catch (SQLRecoverableException e) {
                // Recoverable close failures are only logged, so a commit that succeeded is not
                // reported as an error.
                logger.warn("Exception when close connection: " + specialConn, e);
            } catch (SQLException e) {
                throw new KDException(e, BosErrorCode.sQL, e.getMessage());
            }
        }
        return true;
    }

    @SuppressWarnings("resource")
    Pair<TXContext, RuntimeException> end() {

        // Repeated calls do nothing and report no error, so close() after a successful end() is
        // harmless.
        if (ended) // 已经结束，则直接返回父事务节点
            return new Pair<>(this.parent, null);

        // Set before anything else, so connection requests during listener callbacks or commits
        // fail in checkHalt.
        this.halt = true;

        Pair<TXContext, RuntimeException> pair = new Pair<>();

        try {
            // Runs before any commit. Its exception reaches the catch block, so a multi-database
            // write rolls back every owned connection.
            checkMultiDBWrited();
            if (inTX) {
                if (rollback) {
                    preRollback();
                    for (TransactionManager tm : tmMap.values()) {
                        if (tm.rootCtx == this) {
                            try {
                                // Connections the caller has closed, and autocommit connections,
                                // are skipped.
                                if (tm.conRW != null && !tm.conRW.hasCallClosed()
                                        && !tm.conRW.getAutoCommit())
                                    tm.conRW.rollback();
                            } finally {
                                // Runs even when commit or rollback throws. The exception still
                                // reaches the catch block after the connections are released.
                                tm.closeConnection();
                            }
                        }
                    }
                    onRollbacked();
                } else {
                    preCommit();
                    for (TransactionManager tm : tmMap.values()) {
                        if (tm.rootCtx == this) {
                            try {
                                if (tm.conRW != null && !tm.conRW.hasCallClosed()
                                        && !tm.conRW.getAutoCommit())
                                    tm.conRW.commit();
                            } finally {
                                tm.closeConnection();
                            }
                        }
                    }
                    onCommitted();
                }
            } else // 因为有自动提交或显示提交，所有需要提交
            {
                preCommit();
                for (TransactionManager tm : tmMap.values()) {
                    if (tm.rootCtx == this) {
                        try {
                            if (tm.conRW != null && !tm.conRW.hasCallClosed()
                                    && !tm.conRW.getAutoCommit())
                                tm.conRW.commit();
                        } finally {
                            tm.closeConnection();
                        }
                    }
                }
                onCommitted();
            }

        } catch (Throwable e) {
            // Best-effort cleanup: every failure is swallowed so each owned manager gets its
            // rollback and close attempt. onRollbacked is not called on this path.
            for (TransactionManager tm : tmMap.values()) {
                if (tm.rootCtx == this) {
                    try {
                        if (tm.conRW != null && !tm.conRW.hasCallClosed()
                                && !tm.conRW.getAutoCommit())
                            tm.conRW.rollback();
                    } catch (Throwable e2) {
                    }
                    try {
                        tm.closeConnection();
                    } catch (Throwable e2) {
                    }
                }
            }
            StringWriter sw = new StringWriter();
            sw.append("///" + Thread.currentThread().getName() + "#"
                    + new Date() + "#");
            e.printStackTrace(new PrintWriter(sw));
            sw.append("///");
            // Kept for toString, so the context can later show why it failed to end.
            this.endError = sw.toString();
            // The error is returned rather than thrown, so the caller decides when to raise it.
            // Checked throwables are wrapped as SQL KDExceptions.
            if (e instanceof RuntimeException) {
                pair.setValue((RuntimeException) e);
                return pair;
            }
            pair.setValue(new KDException(e, BosErrorCode.sQL, e.getMessage()));
            return pair;
        } finally {
            // pair is the object already returned from the catch block, so setting its key here
            // still reaches the caller, and the parent is reported on every path.
            pair.setKey(this.parent);
            try {
                txStat.exit(this);
            } catch (Throwable e) {
            }
            // Set last, even on failure, so a second end() returns early.
            ended = true;
        }
        return pair;
    }

    String getWrittenRouteKey() {
        // Only owned managers with a written, non-autocommit read-write connection count. A
        // SQLException from the connection just skips that manager.
        if (inTX && transRootCtx.tmMap.size() > 0) {
            TXContext rootTM = peekTMRoot();
            for (TransactionManager tm : rootTM.tmMap.values()) {
                try {
                    if (tm.rootCtx == rootTM && tm.conRW != null && tm.conRW.isWrited()
                            && !tm.conRW.getAutoCommit()) {
                        return tm.rw_routeKey;
                    }
                } catch (SQLException e) {
                }
            }
        }
        return null;
    }

    void checkMultiDBWrited() {
        if (this.inTX && tmMap.size() > 0) {
            // Route keys go into a set, so managers of different tenants on the same route count
            // as one database.
            Set<String> sharedWrittedDbKey = new HashSet<>(2);
            // A TreeMap keeps the routes in sorted order in the error details.
            Map<String, List<List<String>>> routeWriteSQLMap = new TreeMap<>();
            for (TransactionManager tm : tmMap.values()) {
                try {
                    if (tm.rootCtx == this && tm.conRW != null && tm.conRW.isWrited()
                            && !tm.conRW.getAutoCommit()) {
                        sharedWrittedDbKey.add(tm.rw_routeKey);
                        List<List<String>> list = routeWriteSQLMap.get(tm.rw_routeKey);
                        if (list == null) {
                            list = new ArrayList<>();
                            list.add(tm.conRW.getWriteSqlList());
                            routeWriteSQLMap.put(tm.rw_routeKey, list);
                        } else {
                            list.add(tm.conRW.getWriteSqlList());
                        }
                    }
                } catch (SQLException e) {
                }
            }
            // Example: written connections on routes "fi" and "hr" throw, listing both routes with
            // the SQL each connection wrote.
            if (sharedWrittedDbKey.size() > 1) {
                StringBuilder msg = new StringBuilder(1024);
                msg.append("TX can not write more than one database: " + sharedWrittedDbKey);
                msg.append(tip);
                msg.append("\r\ncurrentTX=" + this + "\r\n");
                msg.append("\r\n[DETAILS]\r\n");
                msg.append(routeWriteSQLMap);
                throw new KDException(BosErrorCode.sQL, msg.toString());
            }
        }
    }

    // 结束TXContext中的数据库连接以及事务
    @Override
    public void close() throws Exception {
        // When end() fails the error is thrown before onEnded, so the listeners then get no
        // onEnded call and the list is not cleared.
        Pair<TXContext, RuntimeException> ret = end();
        if (ret.getValue() != null)
            throw ret.getValue();

        onEnded();
    }

    TXHandle getHandle() {
        return handle;
    }

    void setHandle(TXHandle handle) {
        this.handle = handle;
    }

    TXContext parent() {
        return parent;
    }

    TXStat getStat() {
        return txStat;
    }

    String getTag() {
        return tag;
    }

    Propagation propagation() {
        return propagation;
    }

    long id() {
        return id;
    }

    boolean isReadOnlyFirst() {
        return readOnlyFirst;
    }

    void setReadOnlyFirst(boolean readOnlyFirst) {
        this.readOnlyFirst = readOnlyFirst;
    }

    @Override
    public String toString() {
        TXContext ctx = this;
        // Depth counted from 1 at the outermost context. Example: a direct child of the top is
        // level 2.
        int level = 1;
        while (ctx.parent != null) {
            ctx = ctx.parent;
            level++;
        }
        String s = this.getClass().getSimpleName() + "." + id + ":tag=" + tag +
                ", level=" + level +
                ", propagation=" + propagation +
                ", rollback=" + rollback +
                ", halt=" + halt +
                ", ended=" + ended;
        if (log_stack) {
            s += "\n[CreateThreadStack]\n" + txStack;
        }

        if (endError != null) {
            s += "\n[EndError]\n" + endError;
        }
        return s;
    }

    /**
     * Appended to the multi-database write error. It tells the developer to split the writes into
     * separate transactions with TX.requiresNew or TX.notSupported.
     */
    private final String tip = "\r\n下一代人都知道，跨库(跨应用)写的SQL，不能在一个事务中执行，要分开事务，用try TX.requiresNew或TX.notSupported包起来。看上面的appId和下面SQL应该知道找谁改了吧：";

}
