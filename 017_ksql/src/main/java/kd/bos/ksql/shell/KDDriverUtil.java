package kd.bos.ksql.shell;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens a KSQL connection without going through DriverManager.
 */
public class KDDriverUtil {
    private KDDriverUtil() {
    }

    public static Connection connect(String url, Properties info) throws SQLException {
        return new Driver().connect(url, info);
    }
}
