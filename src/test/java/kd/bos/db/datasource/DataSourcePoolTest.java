/*
 * For each pool type and each data center, builds a data source directly from the writable
 * DBConfig and runs a query on the KSQL catalog view through it. It also checks that
 * DataSourceInfo.replace returns an info carrying the changed URL while the original keeps its
 * own. writableConfig returns the first config not marked read-only and fails the test when there
 * is none. poolName maps the wrapped data source class back to a pool type name.
 */
package kd.bos.db.datasource;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.db.DBTestSupport;

/**
 * D3: each pool type (datasource.type hikari, dbcp, druid) hands out connections of the ksql driver
 * that translate KSQL for MariaDB and PostgreSQL.
 */
public class DataSourcePoolTest {

    @BeforeClass
    public static void setupMC() throws Exception {
        DBTestSupport.setupMC();
    }

    @AfterClass
    public static void cleanupMC() throws Exception {
        DBTestSupport.cleanupMC();
    }

    @Test
    public void everyPoolTypeRunsKSQL() throws Exception {
        for (DataSourceType type : DataSourceType.values()) {
            for (String accountId : new String[] { DBTestSupport.MARIADB_ACCOUNT, DBTestSupport.POSTGRESQL_ACCOUNT }) {
                DBConfig conf = writableConfig(accountId);
                DataSourceInfo dsi = DataSourceInfoCreator.createDataSource(conf, new Properties(), type);
                try {
                    // Confirms that the requested type actually decides which implementation is
                    // built.
                    assertEquals(type.name(), poolName(dsi));
                    try (Connection con = dsi.getDataSource().getConnection();
                            PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM KSQL_USERTABLES WHERE KSQL_TABNAME = ?")) {
                        // The expected count is 0. What matters is that the KSQL catalog query
                        // runs on both databases through every pool.
                        ps.setString(1, "T_DBTEST_NONE");
                        try (ResultSet rs = ps.executeQuery()) {
                            rs.next();
                            assertEquals(0, rs.getInt(1));
                        }
                    }
                } finally {
                    // Each pool is closed inside the loop, so no connections stay open across
                    // iterations even when an assertion fails.
                    dsi.close();
                }
            }
        }
    }

    @Test
    public void replaceLeavesTheHeldConfig() throws Exception {
        DBConfig conf = writableConfig(DBTestSupport.MARIADB_ACCOUNT);
        String url = conf.getUrl();
        DataSourceInfo dsi = DataSourceInfoCreator.createDataSource(conf, new Properties(), DataSourceType.hikari);
        DataSourceInfo replaced = DataSourceInfo.replace(dsi, url + "&connectTimeout=5000");
        try {
            assertEquals(url, dsi.getDBConfig().getUrl());
            assertEquals(url + "&connectTimeout=5000", replaced.getDBConfig().getUrl());
        } finally {
            // The replacement is closed as well as the original, since both hold their own pool.
            replaced.close();
            dsi.close();
        }
    }

    private static DBConfig writableConfig(String accountId) {
        for (DBConfig conf : DBConfig.loadFromDataCenter(DBTestSupport.TENANT, "", accountId, false, false)) {
            if (!conf.isReadOnly()) {
                return conf;
            }
        }
        throw new AssertionError("no writable database for " + accountId);
    }

    private static String poolName(DataSourceInfo dsi) {
        String cls = dsi.getXDataSource().getClass().getSimpleName();
        // Any class name other than the two checked here maps to druid.
        return cls.equals("XHikariDataSource") ? "hikari" : cls.equals("DBCPDataSource") ? "dbcp" : "druid";
    }
}
