package kd.bos.ksql.shell;

import java.sql.SQLException;

/**
 * VT (temp table) handling around statement execution. MySQL and PostgreSQL temp tables are
 * private to the session and their DDL needs no transaction of its own, so the SQL is run as
 * given, on the statement's own connection.
 */
public class VTUtil {
    private VTUtil() {
    }

    public static String decorate(String sql, int dbType) {
        return sql;
    }

    public static boolean needNewTransaction(KDConnection cn, int dbType, String sql) throws SQLException {
        return false;
    }

    public static void appendCommit(KDConnection cn, int dbType, String sql) throws SQLException {
    }
}
