/*
 * Builds pooled data sources for DBCP, Druid or HikariCP from a Properties set and wraps each one
 * in this package's XDataSource adapter. Pool names go through maskJMXName, which reduces them to
 * letters, digits and underscores; the plain Hikari overload is the exception and uses the name as
 * given. The DBConfig Hikari overload puts defaults under the caller's properties. If Hikari
 * rejects those properties, it falls back to a config built by hand. In both cases it then imposes
 * the connection identity and transaction settings from DBConfig.
 */
package kd.bos.db.datasource.x;

import com.alibaba.druid.pool.DruidDataSourceFactory;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import kd.bos.db.datasource.DBConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.dbcp2.BasicDataSourceFactory;

public class XDataSourceFactory {

    private static final Log log = LogFactory.getLog(XDataSourceFactory.class);

    public static XDataSource dbcpDataSource(String dsName, Properties configProperties) throws Exception {
        // DBCP's factory reads every pool setting from the properties; the masked name becomes the
        // pool's JMX name.
        BasicDataSource ds = BasicDataSourceFactory.createDataSource(configProperties);
        ds.setJmxName(maskJMXName(dsName));
        return new DBCPDataSource(ds);
    }

    public static XDataSource druidDataSource(String dsName, Properties configProperties) throws Exception {
        // The name is fully qualified because the unqualified DruidDataSource in this package is
        // the wrapper built below. The cast is needed because the factory returns a plain
        // DataSource.
        com.alibaba.druid.pool.DruidDataSource ds = (com.alibaba.druid.pool.DruidDataSource) DruidDataSourceFactory.createDataSource(configProperties);
        ds.setName(maskJMXName(dsName));
        return new DruidDataSource(ds);
    }

    public static XDataSource hikariDataSource(String dsName, Properties configProperties) throws Exception {
        HikariConfig config = new HikariConfig(configProperties);
        // Unlike the other builders, this one does not mask the pool name.
        config.setPoolName(dsName);
        HikariDataSource ds = new HikariDataSource(config);
        return new XHikariDataSource(ds);
    }

    /**
     * Fills in any pool setting the caller did not supply, so keys already in configProperties win
     * over DBConfig and the defaults. The caller's Properties object is changed in place. The
     * defaults are an idle timeout of 10 minutes (600000 ms), a validation timeout of 10 s (10000
     * ms) and a max lifetime of 0.
     */
    public static XDataSource hikariDataSource(String dsName, DBConfig db, Properties configProperties) throws Exception {
        HikariConfig config = null;
        long idleTimeout = TimeUnit.MINUTES.toMillis(10);
        long validationTimeout = TimeUnit.SECONDS.toMillis(10);
        long maxLifetime = 0;
        try {
            if (!configProperties.containsKey("connectionTimeout")) {
                configProperties.put("connectionTimeout", String.valueOf(db.getPoolMaxWait()));
            }
            if (!configProperties.containsKey("minimumIdle")) {
                configProperties.put("minimumIdle", String.valueOf(db.getPoolMinIdle()));
            }
            if (!configProperties.containsKey("maximumPoolSize")) {
                configProperties.put("maximumPoolSize", String.valueOf(db.getPoolMaxActive()));
            }
            if (!configProperties.containsKey("idleTimeout")) {
                configProperties.put("idleTimeout", String.valueOf(idleTimeout));
            }
            if (!configProperties.containsKey("validationTimeout")) {
                configProperties.put("validationTimeout", String.valueOf(validationTimeout));
            }
            if (!configProperties.containsKey("maxLifetime")) {
                configProperties.put("maxLifetime", String.valueOf(0));
            }
            // HikariConfig applies each property through its matching setter and throws on a key
            // it does not know or a value it cannot convert. Either failure sends control to the
            // fallback below.
            config = new HikariConfig(configProperties);
        } catch (Throwable e) {
            log.warn("数据源配置信息不正确，将使用缺省配置。error_config=" + configProperties, e);
            // In the fallback, every property is handed to the driver as a data-source property
            // instead, and pool sizes and timeouts come only from DBConfig and the defaults above.
            config = new HikariConfig();
            config.setDataSourceProperties(configProperties);
            config.setConnectionTimeout(db.getPoolMaxWait());
            config.setMinimumIdle(db.getPoolMinIdle());
            config.setMaximumPoolSize(db.getPoolMaxActive());
            config.setIdleTimeout(idleTimeout);
            config.setValidationTimeout(validationTimeout);
            config.setMaxLifetime(0L);
        }
        // These run after either branch, so the driver, URL, credentials, auto-commit off and the
        // test query always come from here and override anything in configProperties.
        config.setDriverClassName(db.getDriver());
        config.setJdbcUrl(db.getUrl());
        config.setUsername(db.getUser());
        config.setPassword(db.getPassword());
        config.setAutoCommit(false);
        config.setConnectionTestQuery("SELECT 1");
        config.setPoolName(maskJMXName(dsName));
        HikariDataSource ds = new HikariDataSource(config);
        return new XHikariDataSource(ds);
    }

    /**
     * Replaces each character outside ASCII letters and digits with '_' and keeps the length; e.g.
     * "main.db-1" becomes "main_db_1".
     */
    private static String maskJMXName(String dsName) {
        StringBuilder s = new StringBuilder(dsName.length());
        for (char ch : dsName.toCharArray()) {
            if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
                s.append(ch);
            } else {
                s.append('_');
            }
        }
        return s.toString();
    }
}
