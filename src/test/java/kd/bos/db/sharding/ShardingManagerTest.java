/*
 * Exercises ShardingManager under changing request contexts. The first test registers a main table
 * sharded by fid % 2 plus a child table, and checks routing, config lookup and physical-table
 * discovery in account 1001. It then shows that 1002 sees no config and gets another table
 * manager, and removes the configs back in 1001. The second test runs insert, batch, select,
 * update and delete on a sharded table and checks which physical table each row reaches. The
 * @After method leaves whatever request context is still entered.
 */
package kd.bos.db.sharding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBTestSupport;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;

/**
 * D5: sharding configs and table managers belong to the tenant and account of the request; a
 * main table routes rows to its physical tables (table$suffix) in that account's database.
 */
public class ShardingManagerTest {

    private static final DBRoute route = DBRoute.basedata;
    private static final String table = "t_dbtest_shard";

    @BeforeClass
    public static void setup() throws Exception {
        DBTestSupport.setupMC();
        // Points the cache at dbtest.redis.url, or at a local Redis when that property is unset.
        System.setProperty("redis.serversForCache", System.getProperty("dbtest.redis.url", "redis:127.0.0.1:6379"));
        // the xdb implementation sets up the sharding manager when it is first used
        DB.__call(true, () -> null);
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
    public void configAndTablesPerAccount() throws Exception {
        ShardingManager sm = ShardingManager.get();
        DBTestSupport.enter(DBTestSupport.MARIADB_ACCOUNT);
        // The shard function returns fid % 2 as the suffix, so 7 gives "1" and routes to table$1.
        // The child config links its fid to a parent config whose function always returns "0".
        sm.addShardingConfigs(ShardingConfig.table(table, new String[] { "fid" }, values -> String.valueOf(((Number) values[0]).longValue() % 2)),
                ShardingConfig.childrenTable(table + "_e", "fid", "fid", ShardingConfig.table(table, new String[] { "fid" }, values -> "0")));
        TableManager tm1001 = sm.getTableManager();
        // The physical tables are named with the suffixes the function can return, $0 and $1.
        DB.execute(route, "/*dialect*/create table " + table + "$0 (fid bigint)");
        DB.execute(route, "/*dialect*/create table " + table + "$1 (fid bigint)");
        try {
            // The config is found under the upper-cased table name.
            MainTableConfig main = (MainTableConfig) sm.getShardingConfig(table.toUpperCase());
            assertEquals(table + "$1", main.route(7L));
            // tables sorts the names, so the order in which the manager returns configs does not
            // matter.
            assertEquals(Arrays.asList(table, table + "_e"), tables(sm.getShardingConfigs(table)));
            // Physical-table discovery runs inside DB.__call and a DB context for the route, and
            // finds both suffix tables.
            List<String> physical = DB.__call(true, () -> DB.callWithDBContext(route, false, () -> sm.getTableManager().getShardingTables(table)));
            assertEquals(Arrays.asList(table + "$0", table + "$1"), physical);
            // The same account gets back the same table manager instance.
            assertSame(tm1001, sm.getTableManager());
        } finally {
            DB.execute(route, "/*dialect*/drop table " + table + "$0");
            DB.execute(route, "/*dialect*/drop table " + table + "$1");
        }
        // After the drop, the cached list is cleared so the next lookup sees that the tables are
        // gone and returns an empty list.
        sm.getTableManager().clearCahce(table);
        assertEquals(Arrays.asList(), DB.__call(true, () -> DB.callWithDBContext(route, false, () -> sm.getTableManager().getShardingTables(table))));
        // Exits here because the test switches accounts partway through, and each enter needs a
        // matching exit.
        DBTestSupport.exit();

        DBTestSupport.enter(DBTestSupport.POSTGRESQL_ACCOUNT);
        // Account 1002 has no config for the table and gets a different table manager than 1001.
        assertNull(sm.getShardingConfig(table));
        assertNotSame(tm1001, sm.getTableManager());
        DBTestSupport.exit();

        DBTestSupport.enter(DBTestSupport.MARIADB_ACCOUNT);
        // The configs are removed in account 1001, where they were added.
        sm.removeShardingConfig(table + "_e");
        sm.removeShardingConfig(table);
        assertNull(sm.getShardingConfig(table));
    }

    /**
     * With xdb, a statement on a sharded main table reaches its physical tables: an insert, a query,
     * update or delete by fid the table of fid % 2 only, a query without fid all of them; the
     * physical tables have no config and are used as named.
     */
    @Test
    public void statementsReachTheirShardTables() throws Exception {
        String t = table + "x";
        DBTestSupport.enter(DBTestSupport.MARIADB_ACCOUNT);
        // fid % 2 sends even ids to $0 and odd ids to $1.
        ShardingManager.get().addShardingConfigs(ShardingConfig.table(t, new String[] { "fid" }, values -> String.valueOf(((Number) values[0]).longValue() % 2)));
        DB.execute(route, "/*dialect*/create table " + t + "$0 (fid bigint, fname varchar(10))");
        DB.execute(route, "/*dialect*/create table " + t + "$1 (fid bigint, fname varchar(10))");
        try {
            DB.__call(true, () -> {
                String insert = "INSERT INTO " + t + " (fid, fname) VALUES (?, ?)";
                DB.update(route, insert, new Object[] { 1L, "a" });
                // Trace: 2 and 4 go to $0, and 3 goes to $1 alongside the 1 inserted above.
                DB.executeBatch(route, insert, Arrays.asList(new Object[] { 2L, "b" }, new Object[] { 3L, "c" }, new Object[] { 4L, "d" }));
                assertEquals("[2=b, 4=d]", rows("SELECT fid, fname FROM " + t + "$0"));
                assertEquals("[1=a, 3=c]", rows("SELECT fid, fname FROM " + t + "$1"));
                // A query on the logical table without fid reads both physical tables.
                assertEquals("[1=a, 2=b, 3=c, 4=d]", rows("SELECT fid, fname FROM " + t));

                // A stray row with fid 3 is written straight into $0, although the rule places fid
                // 3 in $1.
                DB.update(route, "INSERT INTO " + t + "$0 (fid, fname) VALUES (3, 'stray')");
                // With fid given, only $1 is read, so the stray row in $0 is not seen.
                assertEquals("[3=c]", rows("SELECT fid, fname FROM " + t + " WHERE fid = ?", 3L));
                // The update reaches only $1, so it changes one row and the stray row keeps its
                // name.
                assertEquals(1, DB.update(route, "UPDATE " + t + " SET fname = ? WHERE fid = ?", new Object[] { "x", 3L }));
                // The literal fid 2 routes the delete to $0 alone.
                assertEquals(1, DB.update(route, "DELETE FROM " + t + " WHERE fid = 2"));
                // Trace: 2=b is deleted, 3=c becomes 3=x, and the stray row remains, leaving 1=a,
                // 3=stray, 3=x, 4=d.
                assertEquals("[1=a, 3=stray, 3=x, 4=d]", rows("SELECT fid, fname FROM " + t));
                return null;
            });
        } finally {
            DB.execute(route, "/*dialect*/drop table " + t + "$0");
            DB.execute(route, "/*dialect*/drop table " + t + "$1");
            // Removing the config and clearing the cache keeps this table out of later lookups.
            ShardingManager.get().removeShardingConfig(t);
            ShardingManager.get().getTableManager().clearCahce(t);
        }
    }

    /**
     * Rows are sorted as strings, so the order in which the physical tables are read does not
     * matter; "3=stray" sorts before "3=x".
     */
    private static String rows(String sql, Object... params) {
        return DB.query(route, sql, params, rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getLong(1) + "=" + rs.getString(2));
            }
            Collections.sort(rows);
            return rows.toString();
        });
    }

    private static List<String> tables(List<ShardingConfig> configs) {
        String[] names = new String[configs.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = configs.get(i).getTable();
        }
        Arrays.sort(names);
        return Arrays.asList(names);
    }
}
