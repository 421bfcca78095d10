package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Scanner;

import kd.bos.config.client.ZkTestConfig;
import kd.bos.context.RequestContext;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * Test setup shared by the DB tests: the management centre tables (from the shipped
 * t_mc_datacenter.sql) in the MariaDB named by -Ddbtest.mc.url, a configuration centre in ZooKeeper
 * (logging to the console) unless configUrl is already set, and a managed thread with a
 * RequestContext of tenant dbtest on data center 1001 (MariaDB) or 1002 (PostgreSQL).
 */
public final class DBTestSupport {

    public static final String TENANT = "dbtest";
    public static final String MARIADB_ACCOUNT = "1001";
    public static final String POSTGRESQL_ACCOUNT = "1002";

    private static final String MC_URL = System.getProperty("dbtest.mc.url", "jdbc:mariadb://127.0.0.1:3306/test?user=root");

    private DBTestSupport() {
    }

    private static ZkTestConfig zk;

    public static synchronized void setupMC() throws Exception {
        if (zk == null && System.getProperty("configUrl") == null) {
            zk = new ZkTestConfig("/kd-test-008-db", "c1");
            zk.put("config/common/prop/log.config", "<configuration><appender name=\"OUT\" class=\"ch.qos.logback.core.ConsoleAppender\">"
                    + "<encoder><pattern>%level %logger{0} %msg%n</pattern></encoder></appender>"
                    + "<root level=\"WARN\"><appender-ref ref=\"OUT\"/></root></configuration>");
            zk.put("config/dbtest/prop/dbtest", "1");
            zk.useAsGlobal("dbtest");
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    zk.close();
                } catch (Exception e) {
                    // the nodes are removed again by the next run
                }
            }));
        }
        System.setProperty("mcdbdriver_ksql", "org.mariadb.jdbc.Driver");
        System.setProperty("mcdburl_ksql", MC_URL);
        runScript(MC_URL, "/kd/bos/dc/mc/t_mc_datacenter.sql");
    }

    /**
     * Runs a shipped SQL file (a class path resource) statement by statement in the database of the JDBC URL.
     */
    public static void runScript(String url, String resource) throws Exception {
        String script;
        try (InputStream in = DBTestSupport.class.getResourceAsStream(resource);
                Scanner sc = new Scanner(in, StandardCharsets.UTF_8.name())) {
            script = sc.useDelimiter("\\A").next();
        }
        try (Connection con = DriverManager.getConnection(url); Statement stmt = con.createStatement()) {
            for (String sql : script.replaceAll("(?m)^--.*$", "").split(";")) {
                if (!sql.trim().isEmpty()) {
                    stmt.execute(sql);
                }
            }
        }
    }

    /**
     * Removes the rows of tenant dbtest, and the management centre tables when nothing else is left
     * in them.
     */
    public static synchronized void cleanupMC() throws Exception {
        try (Connection con = DriverManager.getConnection(MC_URL)) {
            try (PreparedStatement ps = con.prepareStatement("DELETE FROM t_mc_datacenter WHERE ftenantid = ?")) {
                ps.setString(1, TENANT);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = con.prepareStatement("DELETE FROM t_mc_tenants WHERE fid = ?")) {
                ps.setString(1, TENANT);
                ps.executeUpdate();
            }
            for (String table : new String[] { "t_mc_datacenter", "t_mc_tenants" }) {
                try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM " + table)) {
                    rs.next();
                    if (rs.getInt(1) == 0) {
                        stmt.execute("DROP TABLE " + table);
                    }
                }
            }
        } catch (java.sql.SQLSyntaxErrorException e) {
            // another test run sharing the database has dropped the tables already
        }
    }

    /**
     * Runs on this thread as a managed thread would, with a new RequestContext for the account.
     */
    public static void enter(String accountId) {
        ThreadLifeCycleManager.start();
        RequestContext rc = RequestContext.create(true);
        rc.setTenantId(TENANT);
        rc.setAccountId(accountId);
    }

    public static void exit() {
        RequestContext.set(null);
        ThreadLifeCycleManager.end();
    }
}
