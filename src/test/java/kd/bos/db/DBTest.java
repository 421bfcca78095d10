/*
 * Runs one KSQL scenario on data centers 1001 and 1002 and checks the DB facade's id generation,
 * insert, batch, update, query and primary-key lookup. It also checks read splitting across
 * read-only sources and the BlinkingUtil timeout default. Class setup and cleanup manage the
 * management centre tables. Each test that needs a database enters a request context for one
 * account, and the @After method leaves it.
 */
package kd.bos.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.db.blinking.BlinkingUtil;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceFactory;

/**
 * D3: DB facade on a DBRoute, KSQL run on MariaDB (data center 1001) and PostgreSQL (1002), with the
 * data sources found through the management centre tables.
 */
public class DBTest {

    private static final DBRoute route = DBRoute.basedata;
    private static final String table = "t_dbtest_d3";

    @BeforeClass
    public static void setupMC() throws Exception {
        DBTestSupport.setupMC();
    }

    @AfterClass
    public static void cleanupMC() throws Exception {
        DBTestSupport.cleanupMC();
    }

    @After
    public void exit() {
        DBTestSupport.exit();
    }

    @Test
    public void queryUpdateExecuteBatchOnMariaDB() {
        DBTestSupport.enter(DBTestSupport.MARIADB_ACCOUNT);
        assertEquals(DBType.MySQL, DB.getDBType(route));
        runKSQL();
    }

    @Test
    public void queryUpdateExecuteBatchOnPostgreSQL() {
        DBTestSupport.enter(DBTestSupport.POSTGRESQL_ACCOUNT);
        assertEquals(DBType.PostgreSQL, DB.getDBType(route));
        runKSQL();
    }

    @Test
    public void blinkingSyncTimeOutIsZeroWhenNotSet() {
        // The property is cleared first so that a value set elsewhere in the JVM cannot change the
        // result.
        System.clearProperty(BlinkingUtil.BLINKING_SYNC_WAIT_TIMEOUT_KEY);
        assertEquals(0, BlinkingUtil.getSyncTimeOut());
    }

    private void runKSQL() {
        // Dropping first keeps a table left behind by an interrupted run from breaking the CREATE.
        DB.execute(route, "/*dialect*/DROP TABLE IF EXISTS " + table);
        // The CREATE is written once in KSQL, with no dialect prefix, and serves both databases.
        DB.execute(route, "CREATE TABLE " + table + " (fid BIGINT NOT NULL, fname NVARCHAR(50), fqty INT, PRIMARY KEY (fid))");
        try {
            // Only the distinctness of the generated ids is checked, not their values.
            long id = DB.genLongId(table);
            long[] ids = DB.genLongIds(table, 2);
            assertNotEquals(ids[0], ids[1]);
            String insert = "INSERT INTO " + table + " (fid, fname, fqty) VALUES (?, ?, ?)";
            assertEquals(1, DB.update(route, insert, new Object[] { id, "a", 1 }));
            List<Object[]> rows = new ArrayList<>();
            rows.add(new Object[] { ids[0], "b", 2 });
            rows.add(new Object[] { ids[1], "c", 3 });
            int[] counts = DB.executeBatch(route, insert, rows);
            assertEquals(2, counts.length);
            // Trace: the rows are a=1, b=2 and c=3. The update adds 10 to every row except a,
            // giving b=12 and c=13. The query keeps fqty > 1 ordered by fname, so the result is
            // b=12, c=13.
            assertTrue(DB.execute(route, "UPDATE " + table + " SET fqty = fqty + ? WHERE fname <> ?", new Object[] { 10, "a" }));
            List<Object> result = DB.query(route, "SELECT fname, fqty FROM " + table + " WHERE fqty > ? ORDER BY fname",
                    new Object[] { 1 }, rs -> {
                        List<Object> list = new ArrayList<>();
                        while (rs.next()) {
                            list.add(rs.getString(1) + "=" + rs.getInt(2));
                        }
                        return list;
                    });
            assertEquals(Arrays.asList("b=12", "c=13"), result);
            if (DB.getDBType(route) == DBType.MySQL) {
                // elsewhere the keys are read from the Oracle dictionary (user_constraints)
                assertEquals(Arrays.asList("fid"), lower(DB.getPrimaryKeys(route, table)));
            }
        } finally {
            // The drop sits in finally so that a failed assertion still removes the table before
            // the other database's test.
            DB.execute(route, "DROP TABLE " + table);
        }
    }

    /**
     * Lower-casing makes the check independent of the case in which the database reports column
     * names.
     */
    private static List<String> lower(List<String> list) {
        List<String> ret = new ArrayList<>();
        for (String s : list) {
            ret.add(s.toLowerCase());
        }
        return ret;
    }

    /**
     * With splitting reads on and read-only first, reads go to the read-only copies of data center
     * 1001 (load factors 2 and 1) by smooth weighted round robin; writes keep the read-write source.
     */
    @Test
    public void readReplicasByLoadFactor() {
        DBTestSupport.enter(DBTestSupport.MARIADB_ACCOUNT);
        // Both switches are process-wide settings. They are turned off again in finally so later
        // tests read from the read-write source.
        DB.setSplittingReadEnable(true);
        DBImpl.getInstance().setSplittingReadOnlyFirst(true);
        try {
            int[] loadFactors = new int[6];
            for (int i = 0; i < loadFactors.length; i++) {
                DBConfig conf = DataSourceFactory.getDataSource(DBTestSupport.TENANT, "", DBTestSupport.MARIADB_ACCOUNT, true).getDBConfig();
                assertTrue(conf.isReadOnly());
                loadFactors[i] = conf.getLoadFactor();
            }
            // With weights 2 and 1, the smooth weighted round robin repeats every three picks, for
            // example 2,1,2,2,1,2. So picks 0 and 3 match, and the sorted factors are four 2s and
            // two 1s.
            assertEquals(loadFactors[0], loadFactors[3]);
            Arrays.sort(loadFactors);
            assertArrayEquals(new int[] { 1, 1, 2, 2, 2, 2 }, loadFactors);
            assertFalse(DataSourceFactory.getDataSource(DBTestSupport.TENANT, "", DBTestSupport.MARIADB_ACCOUNT, false).getDBConfig().isReadOnly());
        } finally {
            DB.setSplittingReadEnable(false);
            DBImpl.getInstance().setSplittingReadOnlyFirst(false);
        }
    }
}
