/*
 * Checks two ORM paths on MariaDB: ids handed out by the sequence, and IN filters long enough to
 * be loaded into a tmp_in table. It reuses ORMTest's metadata provider and bill type. The IN
 * settings are set through system properties plus ConfigurationUtil.fireChanged and are cleared
 * after each test. The temp table test snapshots the tmp_in tables of the current schema before
 * the query, inside the transaction, and after it ends, and compares the name sets.
 */
package kd.bos.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBTestSupport;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.util.ConfigurationUtil;

/**
 * D10: the sequence hands out ids; an IN list at or over orm.opt.in.threshold (type "temp") is
 * loaded into a tmp_in table and joined, here on MariaDB (the temp table load is MariaDB's LOAD DATA).
 */
public class SequenceHugeInTest {

    /**
     * Also used as the name passed to SequenceReader.getSequences.
     */
    private static final String table = "t_ormtest_bill";

    @BeforeClass
    public static void setupMC() throws Exception {
        // Installs the same entity metadata provider ORMTest uses.
        ORMTest.setupMC();
    }

    @AfterClass
    public static void cleanupMC() throws Exception {
        DBTestSupport.cleanupMC();
    }

    @After
    public void exit() {
        // Clears both IN settings after every test, failed ones too, so they do not leak into
        // later tests.
        setConfig("orm.opt.in.type", null);
        setConfig("orm.opt.in.threshold", null);
        DBTestSupport.exit();
    }

    /**
     * A null value removes the system property instead of setting it. In both cases fireChanged is
     * then called with the same key and value, null included.
     */
    private static void setConfig(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
        ConfigurationUtil.fireChanged(key, value);
    }

    @Test
    public void sequenceHandsOutDistinctIds() {
        DBTestSupport.enter(DBTestSupport.MARIADB_ACCOUNT);
        // Requests three ids for the table name, passing an empty Long array as the first
        // argument.
        Long[] ids = new SequenceReader(DBRoute.basedata).getSequences(new Long[0], table, 3);
        assertEquals(3, ids.length);
        Set<Long> distinct = new HashSet<>();
        for (Long id : ids) {
            assertTrue(id > 0);
            distinct.add(id);
        }
        // Three entries in the set means the three ids are pairwise distinct.
        assertEquals(3, distinct.size());
        long[] more = ORM.create().genLongIds(ORMTest.billType(), 2);
        // The two ids from genLongIds must differ from each other and from the three handed out
        // above.
        assertTrue(more[0] != more[1] && !distinct.contains(more[0]) && !distinct.contains(more[1]));
    }

    @Test
    public void hugeInListGoesThroughTempTable() throws Exception {
        DBTestSupport.enter(DBTestSupport.MARIADB_ACCOUNT);
        DB.execute(DBRoute.basedata, "/*dialect*/DROP TABLE IF EXISTS " + table);
        DB.execute(DBRoute.basedata, "CREATE TABLE " + table + " (fid BIGINT NOT NULL, fname NVARCHAR(50), fqty INT, PRIMARY KEY (fid))");
        // Snapshot of the tmp_in tables already present, so tables made by other sessions or
        // earlier runs are not counted as created here.
        Set<String> before = tempTables();
        try {
            DynamicObjectType type = ORMTest.billType();
            ORM orm = ORM.create();
            orm.setDataEntityType("ormtest_bill", type);
            List<Object> ids = new ArrayList<>();
            // Saves eight rows, n0 to n7, with qty equal to their index.
            for (int i = 0; i < 8; i++) {
                DynamicObject o = orm.newDynamicObject(type);
                o.set("name", "n" + i);
                o.set("qty", i);
                ids.add(orm.save(o));
            }
            // The IN list has 8 values: six real ids, -1, which matches no row, and a repeat of
            // the first id. That is at or over the threshold of 5, yet it selects only 6 distinct
            // rows.
            List<Object> in = new ArrayList<>(ids.subList(0, 6));
            in.add(-1L);
            in.add(ids.get(0));

            setConfig("orm.opt.in.type", "temp");
            setConfig("orm.opt.in.threshold", "5");
            Set<String> created;
            // The temp table is released when the transaction around the query ends.
            try (TXHandle tx = TX.required("ormtest_hugein")) {
                DynamicObjectCollection rows = orm.query("ormtest_bill", "id,name", new QFilter[] { new QFilter("id", "in", in) }, "qty");
                assertEquals(6, rows.size());
                // Rows come ordered by qty, so the sixth row has qty 5 and name n5.
                assertEquals("n5", rows.get(5).get("name"));
                created = tempTables();
                created.removeAll(before);
                // Exactly one new tmp_in table exists while the transaction is open.
                assertEquals(1, created.size());

                // Under the threshold the IN list stays in the SQL.
                rows = orm.query("ormtest_bill", "id,name", new QFilter[] { new QFilter("id", "in", ids.subList(0, 2)) }, "qty");
                assertEquals(2, rows.size());
                Set<String> after = tempTables();
                after.removeAll(before);
                assertEquals(created, after);
            }
            Set<String> left = created;
            // Polls up to 50 times at 100 ms, about 5 seconds, keeping only the names of created
            // tables that still exist.
            for (int i = 0; i < 50 && !left.isEmpty(); i++) {
                Thread.sleep(100);
                left = tempTables();
                left.retainAll(created);
            }
            assertTrue("temp table not dropped: " + left, left.isEmpty());
        } finally {
            DB.execute(DBRoute.basedata, "DROP TABLE " + table);
        }
    }

    private static Set<String> tempTables() {
        // The query is limited to the current schema through DATABASE(). Names are lowercased so
        // set comparisons do not depend on the case the server returns.
        return DB.query(DBRoute.basedata, "/*dialect*/SELECT table_name FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name LIKE 'tmp_in%'",
                new Object[0], rs -> {
                    Set<String> names = new HashSet<>();
                    while (rs.next()) {
                        names.add(rs.getString(1).toLowerCase());
                    }
                    return names;
                });
    }
}
