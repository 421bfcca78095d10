/*
 * Registers itself with DriverManager when the class loads, claims urls starting with jdbc:ksql:
 * and hands them to KDDriverUtil, which merges properties and calls back into open. open splits
 * the url into a driver class, a database kind and a native url. It loads the class, opens the
 * native connection with the same properties, and wraps it in a KDConnection with trace details
 * taken from the url and properties.
 */
package kd.bos.ksql.shell;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

import kd.bos.ksql.DbType;
import kd.bos.ksql.shell.trace.TraceInfo;

/**
 * The KSQL JDBC driver. URL: jdbc:ksql:&lt;driver class&gt;:dbtype=&lt;mysql|postgresql|oracle|...&gt;:&lt;driver url&gt;.
 * It loads the named driver, connects with its url and returns a connection that translates KSQL
 * to the dialect of dbtype.
 */
public class Driver implements java.sql.Driver {
    public static final String URL_PREFIX = "jdbc:ksql:";

    static {
        try {
            // Registering in the static block means loading this class is enough to make
            // DriverManager offer it.
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            // A failed registration makes the class itself fail to initialize.
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        // A null url is rejected here rather than failing in startsWith.
        return url != null && url.startsWith(URL_PREFIX);
    }

    /**
     * Connects through KDDriverUtil, which keeps the url and user of the connections it opens.
     */
    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        // Returning null for a foreign url follows the JDBC contract, so DriverManager moves on to
        // other drivers.
        return acceptsURL(url) ? KDDriverUtil.connect(url, info) : null;
    }

    static Connection open(String url, Properties info) throws SQLException {
        String rest = url.substring(URL_PREFIX.length());
        // The first ":dbtype=" ends the driver class, so the class name cannot itself contain that
        // text.
        int typeAt = rest.indexOf(":dbtype=");
        if (typeAt < 0) {
            throw new SQLException("KSQL url needs :dbtype=: " + url);
        }
        String driverClass = rest.substring(0, typeAt);
        rest = rest.substring(typeAt + ":dbtype=".length());
        // The first colon after the type name ends it; everything after, colons included, is the
        // native url.
        int urlAt = rest.indexOf(':');
        if (urlAt < 0) {
            throw new SQLException("KSQL url needs the driver url after dbtype: " + url);
        }
        int dbType = toDbType(rest.substring(0, urlAt));
        String nativeUrl = rest.substring(urlAt + 1);
        try {
            // Loading the class runs its static initialization, which is where a JDBC driver
            // registers itself with DriverManager.
            Class.forName(driverClass);
        } catch (ClassNotFoundException e) {
            throw new SQLException("driver class not found: " + driverClass, e);
        }
        // A null info becomes empty properties, so the lookups below return null rather than
        // throwing.
        Properties properties = info != null ? info : new Properties();
        Connection con = DriverManager.getConnection(nativeUrl, properties);
        TraceInfo traceInfo = new TraceInfo();
        traceInfo.url = nativeUrl;
        // Either trace field is null when that property is absent.
        traceInfo.userName = properties.getProperty("user");
        traceInfo.password = properties.getProperty("password");
        return new KDConnection(con, dbType, traceInfo, nativeUrl, properties);
    }

    /**
     * Matches by prefix after lower-casing with a fixed locale, so the result does not depend on
     * the default locale. Example: "MySQL8" starts with "mysql" and gives DbType.MySQL, and "dm8"
     * gives DbType.DM.
     */
    static int toDbType(String name) throws SQLException {
        String type = name.toLowerCase(Locale.ENGLISH);
        if (type.startsWith("mysql") || type.startsWith("mariadb")) {
            return DbType.MySQL;
        } else if (type.startsWith("postgres")) {
            return DbType.PostgreSQL;
        } else if (type.startsWith("oracle")) {
            return DbType.Oracle;
        } else if (type.startsWith("sqlserver") || type.startsWith("mssql")) {
            return DbType.MS_SQL_Server;
        } else if (type.startsWith("db2")) {
            return DbType.DB2;
        } else if (type.startsWith("dm")) {
            return DbType.DM;
        }
        throw new SQLException("unknown dbtype: " + name);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        // Describes no connection properties.
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("getParentLogger");
    }
}
