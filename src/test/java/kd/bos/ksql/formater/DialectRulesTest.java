/*
 * Checks the exact text that TransUtil produces for MySQL and PostgreSQL, through the helpers my
 * and pg. It also runs some translated statements on both servers to confirm that they give the
 * same results. The connection URLs use the same properties and defaults as TransUtilTest. The
 * live tests use # temporary tables, so each connection's tables end when it closes.
 */
package kd.bos.ksql.formater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import kd.bos.ksql.DbType;
import kd.bos.ksql.TransUtil;
import kd.bos.ksql.exception.ParserException;

/**
 * Rules of the MySQL and PostgreSQL formatters that rewrite KSQL rather than copy it.
 */
public class DialectRulesTest {
    /**
     * my and pg fix the dbType, so each assertion reads as one KSQL string next to its expected
     * output.
     */
    private static String my(String ksql) throws Exception {
        return TransUtil.Translate(ksql, DbType.MySQL);
    }

    private static String pg(String ksql) throws Exception {
        return TransUtil.Translate(ksql, DbType.PostgreSQL);
    }

    @Test
    public void topBecomesLimit() throws Exception {
        String ksql = "SELECT TOP 5 fid FROM t_ksqltest_x ORDER BY fid DESC";
        // MySQL drops TOP n and appends LIMIT 0, n after the ORDER BY.
        assertEquals("SELECT fid FROM t_ksqltest_x ORDER BY fid DESC LIMIT 0, 5", my(ksql));
        // With an ORDER BY, PostgreSQL wraps the query in a subselect aliased L_JOBS and applies
        // the limit outside it; without one, as the next line shows, LIMIT is appended directly.
        assertEquals("SELECT * FROM (SELECT fid FROM t_ksqltest_x ORDER BY fid DESC) L_JOBS LIMIT 5", pg(ksql));
        assertEquals("SELECT fid FROM t_ksqltest_x LIMIT 5", pg("SELECT TOP 5 fid FROM t_ksqltest_x"));
        try {
            pg("SELECT TOP 5 PERCENT fid FROM t_ksqltest_x");
            fail("TOP ... PERCENT has no PostgreSQL form");
        } catch (ParserException expected) {
            assertTrue(expected.getMessage().contains("Not support"));
        }
    }

    @Test
    public void dateFunctionsAndLiterals() throws Exception {
        // For MySQL, dd becomes an INTERVAL ... DAY, the {ts} literal becomes a plain string,
        // TO_CHAR with 'YYYY-MM-DD' becomes CONCAT('', DATE()), and {d} becomes a date string.
        assertEquals("SELECT DATE_ADD(fdate, INTERVAL 3 DAY), TIMESTAMPDIFF(DAY, '2024-01-01 00:00:00', fdate), "
                + "CONCAT('', DATE(fdate)), '2024-05-06' FROM t_ksqltest_x",
                my("SELECT DATEADD(dd, 3, fdate), DATEDIFF(dd, {ts'2024-01-01 00:00:00'}, fdate), TO_CHAR(fdate, 'YYYY-MM-DD'), "
                        + "{d'2024-05-06'} FROM t_ksqltest_x"));
        // For PostgreSQL, DATEADD becomes a timestamp plus an interval string, DATEDIFF in days
        // goes through date_part on the difference, TO_CHAR is kept, and {d} gains a 00:00:00
        // time.
        assertEquals("SELECT timestamp'2024-01-31 08:30:00' + '3 dd', date_part('day',(fdate - '2024-01-01 00:00:00')), "
                + "TO_CHAR(fdate, 'YYYY-MM-DD'), '2024-05-06 00:00:00' FROM t_ksqltest_x",
                pg("SELECT DATEADD(dd, 3, {ts'2024-01-31 08:30:00'}), DATEDIFF(dd, {ts'2024-01-01 00:00:00'}, fdate), "
                        + "TO_CHAR(fdate, 'YYYY-MM-DD'), {d'2024-05-06'} FROM t_ksqltest_x"));
    }

    @Test
    public void functionsGiveTheSameResultOnBothDatabases() throws Exception {
        for (int dbType : new int[] { DbType.MySQL, DbType.PostgreSQL }) {
            try (Connection con = DriverManager.getConnection(dbType == DbType.MySQL ? MYSQL_URL : PG_URL);
                    Statement st = con.createStatement()) {
                st.execute(TransUtil.Translate("CREATE TABLE #t_ksqltest_fn (fname VARCHAR(20), fstart DATETIME, fend DATETIME, "
                        + "fnext DATETIME)", dbType));
                st.execute(TransUtil.Translate("INSERT INTO #t_ksqltest_fn (fname, fstart, fend, fnext) VALUES ('abcdef', "
                        + "{ts'2024-02-15 08:00:00'}, {ts'2024-02-15 10:30:15'}, {ts'2025-01-01 00:00:00'})", dbType));
                // 08:00:00 to 10:30:15 is 2 whole hours, and the two-argument DATEDIFF gives
                // 2*3600 + 30*60 + 15 = 9015 seconds.
                try (ResultSet rs = st.executeQuery(TransUtil.Translate("SELECT LEFT(fname, 3), DATEDIFF(hh, fstart, fend), "
                        + "DATEDIFF(fstart, fend), MONTHS_BETWEEN(fnext, fstart) FROM #t_ksqltest_fn", dbType))) {
                    assertTrue(rs.next());
                    assertEquals("abc", rs.getString(1));
                    assertEquals(2, rs.getInt(2));
                    assertEquals(9015, rs.getInt(3));
                    assertEquals(11, rs.getInt(4));
                }
            }
        }
    }

    @Test
    public void tempTablesLoseTheirPrefixAndLiveInTheSession() throws Exception {
        assertEquals("CREATE TEMPORARY TABLE t_ksqltest_tmp (fid INT NOT NULL)",
                my("CREATE TABLE #t_ksqltest_tmp (fid INT NOT NULL)"));
        // For ##, PostgreSQL also drops the prefix, turns INT into INTEGER and adds ON COMMIT
        // DELETE ROWS.
        assertEquals("CREATE TEMPORARY TABLE t_ksqltest_tmp (fid INTEGER NOT NULL) ON COMMIT DELETE ROWS ",
                pg("CREATE TABLE ##t_ksqltest_tmp (fid INT NOT NULL)"));
        for (int dbType : new int[] { DbType.MySQL, DbType.PostgreSQL }) {
            try (Connection con = DriverManager.getConnection(dbType == DbType.MySQL ? MYSQL_URL : PG_URL);
                    Statement st = con.createStatement()) {
                st.execute(TransUtil.Translate("CREATE TABLE #t_ksqltest_tmp (fid INT NOT NULL, fname VARCHAR(20))", dbType));
                st.execute(TransUtil.Translate("INSERT INTO #t_ksqltest_tmp (fid, fname) VALUES (7, 'seven')", dbType));
                // The temp table is used through an alias on the same connection that created it.
                try (ResultSet rs = st.executeQuery(TransUtil.Translate("SELECT t.fname FROM #t_ksqltest_tmp t WHERE t.fid = 7", dbType))) {
                    assertTrue(rs.next());
                    assertEquals("seven", rs.getString(1));
                }
            }
        }
    }

    @Test
    public void alterColumnToNotNullKeepsTheNotNull() throws Exception {
        // The NOT NULL becomes a separate SET NOT NULL statement joined with ';' after the type
        // change; only the ending is checked.
        assertTrue(pg("ALTER TABLE t_ksqltest_x ALTER COLUMN fqty INT NOT NULL")
                .endsWith(";ALTER TABLE t_ksqltest_x ALTER COLUMN fqty set NOT NULL"));
    }

    /**
     * These are the same defaults as in TransUtilTest; static fields are set when the class loads,
     * before any test uses them.
     */
    static final String MYSQL_URL = System.getProperty("ksql.test.mysql.url",
            "jdbc:mariadb://127.0.0.1:3306/test?user=root&allowMultiQueries=true");
    static final String PG_URL = System.getProperty("ksql.test.pg.url",
            "jdbc:postgresql://127.0.0.1:5432/test?user=postgres");
}
