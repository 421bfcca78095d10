/*
 * Finds a sharded table's physical tables by scanning database metadata for names starting with
 * table$, lower-cased and sorted, and caches each list under the lower-cased table name.
 * getShardingTables loads on first request, exists checks one suffix against that list, and
 * clearCahce drops an entry so the next request reloads.
 */
package kd.bos.xdb.tablemanager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.ExtContext;

/**
 * Knows the physical tables of a sharded table (table$suffix) in the database of the current
 * xdb context, and caches them until clearCahce.
 */
public class TableManager {

    private final Map<String, List<String>> shardingTablesCache = new ConcurrentHashMap<>();

    /**
     * Sorted physical table names, read from the database metadata on first use.
     */
    public List<String> getShardingTables(String table) {
        String key = table.trim().toLowerCase();
        // Loads once per key; on a SQLException nothing is cached and the error is rethrown
        // unchecked, so the next call retries. A current ExtContext is needed for the connection.
        return shardingTablesCache.computeIfAbsent(key, t -> {
            try {
                return Collections.unmodifiableList(loadShardingTables(ExtContext.current().getConnection(), t));
            } catch (SQLException e) {
                throw ExceptionUtil.asRuntimeException(e);
            }
        });
    }

    public boolean exists(String table, String suffix) {
        // Example: "T_Order" with suffix "2" looks for t_order$2.
        return getShardingTables(table).contains((table + "$" + suffix).toLowerCase());
    }

    public void clearCahce(String table) {
        shardingTablesCache.remove(table.trim().toLowerCase());
    }

    private static List<String> loadShardingTables(Connection con, String table) throws SQLException {
        String prefix = table + "$";
        List<String> ret = new ArrayList<>();
        // Lists every table of the connection's catalog; the prefix filter keeps only this table's
        // shards.
        try (ResultSet rs = con.getMetaData().getTables(con.getCatalog(), null, null, new String[] { "TABLE" })) {
            while (rs.next()) {
                String name = rs.getString("TABLE_NAME").toLowerCase();
                if (name.startsWith(prefix)) {
                    ret.add(name);
                }
            }
        }
        // The sort is by string, so t_order$10 comes before t_order$2.
        Collections.sort(ret);
        return ret;
    }
}
