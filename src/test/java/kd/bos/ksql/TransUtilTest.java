/*
 * Translates KSQL with TransUtil.Translate for a given dbType and runs the result over JDBC on
 * MariaDB and PostgreSQL, using servers from system properties or local defaults. runScript builds
 * two tables, changes their rows and compares query results flattened into text, so the same
 * expected strings show that both dialects give equal answers. The tables are dropped in finally.
 * The other tests cover translation on its own (a dialect prefix, blank input, an unclosed
 * identity clause, the name-length check) plus a binary round trip on MariaDB.
 */
package kd.bos.ksql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.ksql.exception.ParserException;

/**
 * D1: KSQL translated by TransUtil runs on MariaDB (dbType 6) and PostgreSQL (dbType 5).
 * The servers are read from ksql.test.mysql.url / ksql.test.pg.url.
 */
public class TransUtilTest {
    /**
     * allowMultiQueries lets a single execute carry several statements, which some translations
     * produce.
     */
    static final String MYSQL_URL = System.getProperty("ksql.test.mysql.url",
            "jdbc:mariadb://127.0.0.1:3306/test?user=root&allowMultiQueries=true");
    static final String PG_URL = System.getProperty("ksql.test.pg.url",
            "jdbc:postgresql://127.0.0.1:5432/test?user=postgres");

    @Test
    public void translatesAndRunsOnMySQLAndPostgreSQL() throws Exception {
        runScript(DbType.MySQL, MYSQL_URL);
        runScript(DbType.PostgreSQL, PG_URL);
    }

    private void runScript(int dbType, String url) throws Exception {
        try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement()) {
            try {
                exec(st, dbType, "CREATE TABLE t_ksqltest_bill (fid BIGINT NOT NULL, fnumber NVARCHAR(30) DEFAULT ' ' NOT NULL, "
                        + "famount DECIMAL(19,4) DEFAULT 0, fdate DATETIME, CONSTRAINT pk_ksqltest_bill PRIMARY KEY (fid), "
                        + "CONSTRAINT ck_ksqltest_bill CHECK (famount >= 0))");
                // The guard checks KSQL_USERTABLES, so the second, identical run must do nothing
                // instead of failing on an existing table.
                String createEntry = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 't_ksqltest_entry') "
                        + "CREATE TABLE t_ksqltest_entry (fentryid BIGINT NOT NULL, fid BIGINT NOT NULL, fqty INT DEFAULT 0 NOT NULL)";
                exec(st, dbType, createEntry);
                exec(st, dbType, createEntry);
                // This index is looked up again at the end through KSQL_INDEXES.
                exec(st, dbType, "CREATE INDEX idx_ksqltest_entry_fid ON t_ksqltest_entry (fid)");
                assertEquals(1, exec(st, dbType, "INSERT INTO t_ksqltest_bill (fid, fnumber, famount, fdate) "
                        + "VALUES (1, 'B-001', 10.5, {ts'2024-01-31 08:30:00'})"));
                // The doubled quote stores it's; 2024-02-29 is the leap day of that year.
                exec(st, dbType, "INSERT INTO t_ksqltest_bill (fid, fnumber, famount, fdate) VALUES (2, 'it''s', 20, {ts'2024-02-29 23:59:59'})");
                exec(st, dbType, "INSERT INTO t_ksqltest_entry (fentryid, fid, fqty) VALUES (10, 1, 3)");
                exec(st, dbType, "INSERT INTO t_ksqltest_entry (fentryid, fid, fqty) VALUES (11, 1, 4)");
                exec(st, dbType, "INSERT INTO t_ksqltest_entry (fentryid, fid, fqty) VALUES (12, 2, 5)");

                // Bill 1 (amount 10.5) has entries 3 + 4 = 7, and bill 2 (amount 20) has 5; both
                // pass famount > 5.
                assertEquals("[1, B-001, 7][2, it's, 5]", query(st, dbType,
                        "SELECT b.fid, b.fnumber, SUM(e.fqty) total FROM t_ksqltest_bill b INNER JOIN t_ksqltest_entry e "
                                + "ON b.fid = e.fid WHERE b.famount > 5 GROUP BY b.fid, b.fnumber ORDER BY b.fid"));
                // LEN gives 5 for B-001 and 4 for it's. Counting days from 2024-01-01, Jan 31 is
                // 30 and Feb 29 is 31 + 28 = 59.
                assertEquals("[1, B-001, 5, 2024, 1, 31, 30][2, IT'S, 4, 2024, 2, 29, 59]", query(st, dbType,
                        "SELECT fid, UPPER(fnumber), LEN(fnumber), YEAR(fdate), MONTH(fdate), DAYOFMONTH(fdate), "
                                + "DATEDIFF(dd, {ts'2024-01-01 00:00:00'}, fdate) FROM t_ksqltest_bill ORDER BY fid"));
                // One day after Jan 31 is Feb 1. One month after Jan 31 stops at Feb 29, since
                // 2024 is a leap year. Thirty days after Jan 31 is Mar 1, since February has 29
                // days.
                assertEquals("[2024-02-01, 2024-02-29, 2024-03-01]", query(st, dbType,
                        "SELECT TO_CHAR(DATEADD(day, 1, {ts'2024-01-31 08:30:00'}), 'YYYY-MM-DD'), TO_CHAR(ADD_MONTHS(fdate, 1), 'YYYY-MM-DD'), "
                                + "TO_CHAR(DATEADD(day, 30, fdate), 'YYYY-MM-DD') FROM t_ksqltest_bill WHERE fid = 1"));
                // Only bill 2 (Feb 29) is on or after Feb 1, and its amount of 20 is over 15, so
                // it reads big.
                assertEquals("[2, big]", query(st, dbType, "SELECT TOP 1 fid, CASE WHEN famount > 15 THEN 'big' ELSE 'small' END "
                        + "FROM t_ksqltest_bill WHERE fdate >= {ts'2024-02-01 00:00:00'} ORDER BY fid DESC"));

                // Only B-001 matches, so its amount goes from 10.5 to 11.5.
                assertEquals(1, exec(st, dbType, "UPDATE t_ksqltest_bill SET famount = famount + 1 WHERE fnumber LIKE 'B-%'"));
                // Bill 1 now has amount 11.5, so its entries 10 and 11 double from 3 and 4 to 6
                // and 8: 2 rows.
                assertEquals(2, exec(st, dbType, "UPDATE t_ksqltest_entry SET fqty = fqty * 2 "
                        + "WHERE fid IN (SELECT fid FROM t_ksqltest_bill WHERE famount = 11.5)"));
                // Only entry 11 (qty 8) is over 7; entry 10 (qty 6) and entry 12 (qty 5) remain.
                assertEquals(1, exec(st, dbType, "DELETE FROM t_ksqltest_entry WHERE fqty > 7"));
                // DECIMAL(19,4) reads back as text with four decimal places.
                assertEquals("[1, 11.5000, 6][2, 20.0000, 5]", query(st, dbType,
                        "SELECT b.fid, b.famount, e.fqty FROM t_ksqltest_bill b LEFT JOIN t_ksqltest_entry e ON b.fid = e.fid ORDER BY b.fid"));
                // No row has fid 3, so the ELSE branch runs. Its WHERE fid = 2 applies only to
                // that update, so bill 1 keeps B-001.
                exec(st, dbType, "IF EXISTS (SELECT 1 FROM t_ksqltest_bill WHERE fid = 3) UPDATE t_ksqltest_bill SET fnumber = 'three' "
                        + "ELSE UPDATE t_ksqltest_bill SET fnumber = 'no three' WHERE fid = 2");
                assertEquals("[1, B-001][2, no three]", query(st, dbType, "SELECT fid, fnumber FROM t_ksqltest_bill ORDER BY fid"));
                assertEquals("[idx_ksqltest_entry_fid]", query(st, dbType, "SELECT KSQL_INDNAME FROM KSQL_INDEXES "
                        + "WHERE KSQL_TABNAME = 't_ksqltest_entry' AND KSQL_INDNAME = 'idx_ksqltest_entry_fid'"));
            } finally {
                // Entries are dropped before bills, each in its own try, so a table that is
                // missing does not stop the other from being dropped.
                for (String table : new String[] { "t_ksqltest_entry", "t_ksqltest_bill" }) {
                    try {
                        st.execute(TransUtil.Translate("DROP TABLE " + table, dbType));
                    } catch (SQLException ignore) {
                        // not created
                    }
                }
            }
        }
    }

    /**
     * Returns getUpdateCount after the translated statement, which is the affected row count that
     * the DML assertions compare.
     */
    static int exec(Statement st, int dbType, String ksql) throws Exception {
        st.execute(TransUtil.Translate(ksql, dbType));
        return st.getUpdateCount();
    }

    /**
     * Each row becomes a List's toString, and the rows are joined with nothing between them. For
     * example, two rows give "[1, B-001, 7][2, it's, 5]", and no rows give "".
     */
    static String query(Statement st, int dbType, String ksql) throws Exception {
        StringBuilder rows = new StringBuilder();
        try (ResultSet rs = st.executeQuery(TransUtil.Translate(ksql, dbType))) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                List<String> row = new ArrayList<String>();
                for (int i = 1; i <= n; i++) {
                    row.add(rs.getString(i));
                }
                rows.append(row);
            }
        }
        return rows.toString();
    }

    @Test
    public void dialectPrefixPassesThroughUnparsed() throws Exception {
        assertEquals("select 1 from dual where @x", TransUtil.Translate("  /*dialect*//*dialect*/select 1 from dual where @x", DbType.MySQL));
        assertEquals("", TransUtil.Translate("   ", DbType.PostgreSQL));
    }

    /**
     * The timeout fails the test if Translate does not return within 10 s on the unclosed clause.
     */
    @Test(timeout = 10000)
    public void unclosedIdentityIsRefused() throws Exception {
        try {
            TransUtil.Translate("CREATE TABLE t_ksqltest_n (fid INT IDENTITY(1, 1 NOT NULL", DbType.MySQL);
            fail("an identity clause without ')' must be refused");
        } catch (ParserException expected) {
            assertTrue(expected.getMessage().contains("expected ')'"));
        }
    }

    @Test
    public void nameLengthLimitOnlyWhenAsked() throws Exception {
        String ksql = "CREATE TABLE t_ksqltest_n (fthiscolumnnameislongerthanthirty INT)";
        // The third argument switches the check on for that call; with false, the long name passes
        // through as written.
        assertTrue(TransUtil.Translate(ksql, DbType.MySQL, false).contains("fthiscolumnnameislongerthanthirty INT"));
        try {
            TransUtil.Translate(ksql, DbType.MySQL, true);
            fail("a name of more than 30 characters must be refused");
        } catch (ParserException expected) {
            assertTrue(expected.getMessage().contains("fthiscolumnnameislongerthanthirty"));
        }
        // Passing true for one call leaves the global switch off.
        assertFalse(TransUtil.isThrowExWhenNameTooLong());
    }

    @Test
    public void binaryColumnsKeepTheirBytes() throws Exception {
        // Bytes 0, 0xff and 0x80 are included so that assertArrayEquals shows they come back
        // exactly as written.
        byte[] bytes = { 0, (byte) 0xff, (byte) 0x80, 'a' };
        try (Connection con = DriverManager.getConnection(MYSQL_URL); Statement st = con.createStatement()) {
            // The # prefix makes a temporary table, which lives only in this connection and is
            // gone once it closes.
            st.execute(TransUtil.Translate("CREATE TABLE #t_ksqltest_bin (fb BINARY(4), fv VARBINARY(300))", DbType.MySQL));
            try (PreparedStatement ps = con.prepareStatement(
                    TransUtil.Translate("INSERT INTO #t_ksqltest_bin (fb, fv) VALUES (?, ?)", DbType.MySQL))) {
                ps.setBytes(1, bytes);
                // 300 zero bytes fill the VARBINARY(300) column to its limit; only the length is
                // checked afterwards.
                ps.setBytes(2, new byte[300]);
                ps.executeUpdate();
            }
            try (ResultSet rs = st.executeQuery(TransUtil.Translate("SELECT fb, fv FROM #t_ksqltest_bin", DbType.MySQL))) {
                assertTrue(rs.next());
                assertArrayEquals(bytes, rs.getBytes(1));
                assertEquals(300, rs.getBytes(2).length);
            }
        }
    }
}
