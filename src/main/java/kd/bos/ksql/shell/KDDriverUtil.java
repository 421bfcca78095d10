package kd.bos.ksql.shell;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Opens KSQL connections, without going through DriverManager; the Driver's connections come here
 * too.
 */
public class KDDriverUtil {
    /**
     * The properties each url and user ("url#user") first connected with; they fill in what a later
     * call leaves out, so the monitor's speed test connects by url and user alone.
     */
    private static final Map<String, Properties> conCreatorMap = new ConcurrentHashMap<>();

    private KDDriverUtil() {
    }

    public static Connection connect(String url, Properties info) throws SQLException {
        Properties given = info != null ? info : new Properties();
        Properties properties = new Properties();
        properties.putAll(conCreatorMap.computeIfAbsent(url + "#" + given.getProperty("user"), k -> (Properties) given.clone()));
        properties.putAll(given);
        return Driver.open(url, properties);
    }
}
