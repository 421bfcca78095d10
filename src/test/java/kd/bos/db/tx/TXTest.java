/*
 * Runs transactions against a MariaDB table through DB and TX, then checks which rows remain and
 * which commit listener callbacks fire. Before each test, createTable enters the MariaDB account
 * and builds a fresh single-column table. After each test, dropTable removes the table and always
 * leaves the account, even when the drop throws. insert and ids are the only data paths; ids reads
 * in ascending fid order, so results compare as plain lists. Events records each callback in the
 * order TX calls it, and the tests compare that order to an exact sequence.
 */
package kd.bos.db.tx;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBTestSupport;

/**
 * D4: transactions on MariaDB (data center 1001) commit or roll back, and commit listeners run.
 */
public class TXTest {

    private static final DBRoute route = DBRoute.basedata;
    private static final String table = "t_dbtest_tx";

    @BeforeClass
    public static void setupMC() throws Exception {
        DBTestSupport.setupMC();
    }

    @AfterClass
    public static void cleanupMC() throws Exception {
        DBTestSupport.cleanupMC();
    }

    @Before
    public void createTable() {
        DBTestSupport.enter(DBTestSupport.MARIADB_ACCOUNT);
        // Dropping first clears a table that a run ending before @After left behind, so the CREATE
        // that follows does not fail on an existing table.
        DB.execute(route, "/*dialect*/DROP TABLE IF EXISTS " + table);
        DB.execute(route, "CREATE TABLE " + table + " (fid INT NOT NULL, PRIMARY KEY (fid))");
    }

    @After
    public void dropTable() {
        // The finally keeps enter and exit paired for every test even when the DROP fails.
        try {
            DB.execute(route, "DROP TABLE " + table);
        } finally {
            DBTestSupport.exit();
        }
    }

    private static void insert(int id) {
        DB.update(route, "INSERT INTO " + table + " (fid) VALUES (?)", new Object[] { id });
    }

    private static List<Integer> ids() {
        return DB.query(route, "SELECT fid FROM " + table + " ORDER BY fid", rs -> {
            List<Integer> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getInt(1));
            }
            return list;
        });
    }

    private static class Events implements CommitListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void preCommit() {
            events.add("preCommit");
        }

        @Override
        public void onCommitted() {
            events.add("onCommitted");
        }

        @Override
        public void preRollback() {
            events.add("preRollback");
        }

        @Override
        public void onRollbacked() {
            events.add("onRollbacked");
        }

        @Override
        public void onEnded(boolean rollbacked) {
            events.add("onEnded:" + rollbacked);
        }
    }

    @Test
    public void requiredCommitsAndRunsListeners() {
        Events events = new Events();
        // Closing the handle at the end of the try block ends the transaction; with no rollback
        // mark it commits.
        try (TXHandle h = TX.required()) {
            insert(1);
            // The listener is added after the insert while the transaction is open, and it still
            // receives the whole commit sequence.
            TX.addCommitListener(events);
            // The row is visible before commit, so this query runs inside the same transaction as
            // the insert.
            assertEquals(Arrays.asList(1), ids());
        }
        assertEquals(Arrays.asList(1), ids());
        assertEquals(Arrays.asList("preCommit", "onCommitted", "onEnded:false"), events.events);
    }

    @Test
    public void markRollbackRollsBack() {
        Events events = new Events();
        try (TXHandle h = TX.required()) {
            insert(2);
            TX.addCommitListener(events);
            // markRollback only marks the transaction; the rollback itself happens when the handle
            // closes.
            h.markRollback();
        }
        assertEquals(Arrays.asList(), ids());
        assertEquals(Arrays.asList("preRollback", "onRollbacked", "onEnded:true"), events.events);
    }

    /**
     * A nested required joins the outer transaction (its rollback mark rolls back both); a nested
     * requiresNew commits on its own; under notSupported each statement is committed at once.
     */
    @Test
    public void propagation() {
        // Trace: 3 goes into the outer transaction, 4 into the inner one that joins it and marks
        // both for rollback, and 5 into a separate transaction that commits when its own handle
        // closes, so only [5] remains.
        try (TXHandle outer = TX.required()) {
            insert(3);
            try (TXHandle inner = TX.required()) {
                insert(4);
                inner.markRollback();
            }
            try (TXHandle inner = TX.requiresNew()) {
                insert(5);
            }
        }
        assertEquals(Arrays.asList(5), ids());
        // Under notSupported the insert commits at once, so the later mark has nothing to undo and
        // 6 stays, giving [5, 6].
        try (TXHandle h = TX.notSupported()) {
            insert(6);
            h.markRollback();
        }
        assertEquals(Arrays.asList(5, 6), ids());
    }
}
