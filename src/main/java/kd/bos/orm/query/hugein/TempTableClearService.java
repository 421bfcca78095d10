/*
 * Drops the temporary tables used for large IN lists, either when a caller asks through
 * addToRelease or when a periodic scan finds old ones. Loading the class starts two daemon
 * threads. One is a release worker that takes ReleaseInfo entries off a shared unbounded queue and
 * drops each table in turn. The other is a scanner that, after a random initial delay, visits
 * every account's database instances and enqueues each tmp_in table whose embedded id was
 * generated more than one scan period ago. Each entry carries a RequestContext, so the drop on the
 * worker thread runs under the tenant and account the table belongs to.
 */
package kd.bos.orm.query.hugein;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.id.IDGenner;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;

public class TempTableClearService {
    private static final Log log = LogFactory.getLog("DB");

    static {
        // Runs once, when the class is first loaded, so the first addToRelease call also starts
        // both workers.
        ReleaseService.instance.start();
        new ScanExistsService().start();
    }

    /**
     * Returns at once and the drop happens later on the worker thread; the caller's current
     * RequestContext is captured here because the worker has no context of its own.
     */
    public static void addToRelease(String table, DBRoute dbRoute) {
        ReleaseInfo ri = new ReleaseInfo();
        ri.rc = RequestContext.get();
        ri.table = table;
        ri.dbRoute = dbRoute;
        ReleaseService.instance.queue.add(ri);
    }

    /**
     * One pending drop: the table name, the route it lives on, and the context to run the drop
     * under.
     */
    private static class ReleaseInfo {
        RequestContext rc;
        String table;
        DBRoute dbRoute;
    }

    /**
     * Installs the captured context on this thread, opens a new transaction and connection for the
     * route, and issues a dialect-specific DROP; any exception is caught here so a failing table
     * cannot end the worker loop.
     */
    private static void doRelease(ReleaseInfo ri) {
        try {
            RequestContext.copyAndSet(ri.rc);
            try (TXHandle h = TX.requiresNew("huge_in_drop_tmp")) {
                try (DelegateConnection con = (DelegateConnection) TX.getConnection(ri.dbRoute.getRouteKey(), false, new String[0])) {
                    DBType dbType = DB.getDBType(ri.dbRoute);
                    // Oracle and DM get DROP TABLE ... PURGE, which removes the table outright
                    // instead of keeping it recoverable; the other types use IF EXISTS, so a table
                    // enqueued twice (by a caller and by the scan) does not fail the second time.
                    boolean isOracleOrDM = dbType == DBType.Oracle || dbType == DBType.DM;
                    try (Statement stmt = con.createStatement()) {
                        if (isOracleOrDM)
                            HugeInUtil.executeAlone("/*dialect*/DROP TABLE " + ri.table + " PURGE", stmt, con, ri.dbRoute);
                        else
                            HugeInUtil.executeAlone("/*dialect*/DROP TABLE IF EXISTS " + ri.table, stmt, con, ri.dbRoute);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Single consumer of the release queue, so drops run one after another and never in parallel.
     */
    private static class ReleaseService implements Runnable {
        private static ReleaseService instance = new ReleaseService();

        private void start() {
            Runnable wrapRunnable = ThreadLifeCycleManager.wrapRunnable(this);
            Thread th = new Thread(wrapRunnable);
            // Daemon threads do not keep the JVM alive at shutdown.
            th.setDaemon(true);
            th.start();
        }

        /**
         * Unbounded, so add never blocks the request thread or the scanner.
         */
        private LinkedBlockingQueue<ReleaseInfo> queue = new LinkedBlockingQueue<>();

        public void run() {
            try {
                while (true) {
                    // Blocks until an entry arrives; an interrupt leaves the loop and ends the
                    // worker thread.
                    ReleaseInfo ri = queue.take();
                    doRelease(ri);
                }
            } catch (InterruptedException e) {

            }
        }
    }

    private static class ScanExistsService implements Runnable {
        /**
         * Used only to read the creation time encoded in a temp table's numeric id.
         */
        private static final IDGenner idGenner = new IDGenner(0, 0L);

        private void start() {
            Runnable wrapRunnable = ThreadLifeCycleManager.wrapRunnable(this);
            Thread th = new Thread(wrapRunnable);
            th.setDaemon(true);
            th.start();
        }

        /**
         * Lists the tables whose name matches the pattern tmp_in% through KSQL_USERTABLES and
         * keeps those canRelease accepts. Any failure is logged with the tenant, account and
         * route, and an empty list is returned so the scan moves on to the next database.
         */
        private List<String> getTempTableForRelease(DBRoute dbRoute) {
            String likeValue = "tmp_in%";
            String sql = "SELECT KSQL_TABNAME FROM KSQL_USERTABLES WHERE KSQL_TABNAME like ?";
            try {
                return DB.query(dbRoute, sql, new Object[] {likeValue},rs -> {
                    List<String> tables= new ArrayList<>();
                    while (rs.next()){
                        String name = rs.getString(1);
                        if (canRelease(name)) {
                            tables.add(name);
                        }
                    }
                    return tables;
                });
            } catch (Exception e) {
                // This thread may have no current context, so the detail falls back to a fixed
                // note.
                RequestContext rc = RequestContext.get();
                String detail;
                if (rc == null) {
                    detail = "RequestContext is null";
                } else {
                    detail = "tenantId=" + rc.getTenantId() + " accountId=" + rc.getAccountId();
                }
                detail = detail + " dbRoute=" + dbRoute.getRouteKey();
                log.warn("getTempTableForRelease error: " + detail + " caused by " + e.getMessage(), e);
            }
            return Collections.emptyList();
        }

        /**
         * Parses the text after the six-character prefix as an id and compares its creation time
         * with now. For example, with a scan period of 3600000 ms, a table created two hours ago
         * is 7200000 ms old and can be released.
         */
        private boolean canRelease(String table) {
            long id = Long.parseLong(table.substring("tmp_in".length()));
            long ts = idGenner.getCreateTime(id).getTime();
            return System.currentTimeMillis() - ts > HugeInConfig.getTempScanPeriod();
        }

        /**
         * Monitor held only for the timed wait between scan rounds.
         */
        private Object timeObject = new Object();

        public void run() {
            try {
                // Sleeps a random fraction of the configured delay before the first round; with a
                // delay of 60000 ms and a random value of 0.25 it waits 15000 ms. An interrupt
                // here is ignored and scanning starts at once.
                Thread.sleep((long) (HugeInConfig.getTempScanDelay() * Math.random()));
            } catch (InterruptedException e) {

            }
            try {
                while (true) {
                    for (Account account : AccountUtils.getAllAccountsOfCurrentEnv()) {
                        String tenantId = account.getTenantId();
                        String accountId = account.getAccountId();
                        // One fresh context per account, shared by every entry enqueued for that
                        // account's databases.
                        RequestContext rc = RequestContext.create(true);
                        rc.setAccountId(accountId);
                        rc.setTenantId(tenantId);
                        List<DBInstance> dbs = account.getDBInstanceList();
                        for (DBInstance db : dbs) {
                            DBRoute dbRoute = DBRoute.of(db.getRouteKey());
                            for (String table : getTempTableForRelease(dbRoute)) {
                                ReleaseInfo ri = new ReleaseInfo();
                                ri.rc = rc;
                                ri.table = table;
                                ri.dbRoute = dbRoute;
                                ReleaseService.instance.queue.add(ri);
                            }

                        }
                    }
                    // wait needs the monitor held, hence the synchronized block; the period is the
                    // timeout, and an interrupt ends the scanner.
                    synchronized (timeObject) {
                        timeObject.wait(HugeInConfig.getTempScanPeriod());
                    }
                }
            } catch (InterruptedException e) {

            }
        }
    }
}
