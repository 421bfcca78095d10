package kd.bos.ksql.shell;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Answers queries marked with the ksql_internal comment prefix without the database. No internal
 * query is defined for the MySQL and PostgreSQL connections, so each is refused.
 */
public class InternalDataProcessor {
    public static final String PREFIX = "/*ksql_internal*/";

    private InternalDataProcessor() {
    }

    public static ResultSet executeQuery(KDConnection cn, String ksql) throws SQLException {
        throw new SQLException("unknown internal query: " + ksql.substring(PREFIX.length()).trim());
    }
}
