/*
 * Registers the KSQL shell driver, then runs one KSQL script through a jdbc:ksql: URL on MariaDB
 * and then on PostgreSQL. The URL is jdbc:ksql:, the wrapped driver class, dbtype= and the
 * dialect, then the wrapped database URL. For each URL, run checks that the connection, the
 * statement behind a result set and the answers come back as the KD wrappers. It checks that KSQL
 * forms run on each dialect: a guarded CREATE, an escaped timestamp, GETDATE, TOP and YEAR. The
 * table is dropped in a finally block.
 */
package kd.bos.ksql.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/**
 * D2: a jdbc:ksql: connection translates KSQL on the fly, on MariaDB and PostgreSQL. The driver
 * urls are read from ksql.test.mysql.jdbc / ksql.test.pg.jdbc.
 */
public class DriverTest {
    /**
     * A system property overrides the default, which expects a local server with a database named
     * test.
     */
    static final String MYSQL_URL = System.getProperty("ksql.test.mysql.jdbc", "jdbc:mariadb://127.0.0.1:3306/test?user=root");
    static final String PG_URL = System.getProperty("ksql.test.pg.jdbc", "jdbc:postgresql://127.0.0.1:5432/test?user=postgres");

    @Test
    public void ksqlConnectionsTranslateOnTheFly() throws Exception {
        // Loads the driver class so its static setup has run before DriverManager is asked for a
        // jdbc:ksql: URL.
        Class.forName("kd.bos.ksql.shell.Driver");
        run("jdbc:ksql:org.mariadb.jdbc.Driver:dbtype=mysql:" + MYSQL_URL);
        run("jdbc:ksql:org.postgresql.Driver:dbtype=postgresql:" + PG_URL);
    }

    private void run(String url) throws Exception {
        try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement()) {
            assertTrue(con instanceof KDConnection);
            try {
                // The MySQL form of IF is a procedure, a call and a drop, which the statement runs as a batch.
                String create = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 't_ksqltest_drv') "
                        + "CREATE TABLE t_ksqltest_drv (fid INT NOT NULL, fdate DATETIME)";
                st.execute(create);
                // The second run must find the table and skip the CREATE, which shows that the IF
                // NOT EXISTS guard holds on this dialect.
                st.execute(create);
                assertEquals(1, st.executeUpdate("INSERT INTO t_ksqltest_drv (fid, fdate) VALUES (1, {ts'2024-03-01 10:00:00'})"));
                try (PreparedStatement ps = con.prepareStatement("INSERT INTO t_ksqltest_drv (fid, fdate) VALUES (?, GETDATE())")) {
                    ps.setInt(1, 2);
                    assertEquals(1, ps.executeUpdate());
                }
                try (ResultSet rs = st.executeQuery("SELECT TOP 1 fid, YEAR(fdate) FROM t_ksqltest_drv ORDER BY fid")) {
                    assertTrue(rs.next());
                    assertEquals(1, rs.getInt(1));
                    // The year comes from the escaped timestamp of row fid 1. TOP 1 with ORDER BY
                    // fid hides the fid 2 row from GETDATE, so the next call to next must be
                    // false.
                    assertEquals(2024, rs.getInt(2));
                    assertFalse(rs.next());
                    assertTrue(rs.getStatement() instanceof KDStatement);
                }
            } finally {
                // Runs even when an assertion above failed, so the next dialect and the next run
                // start without the table.
                st.execute("/*dialect*/DROP TABLE IF EXISTS t_ksqltest_drv");
            }
        }
    }
}
