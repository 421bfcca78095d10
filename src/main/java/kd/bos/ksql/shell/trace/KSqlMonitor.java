package kd.bos.ksql.shell.trace;

import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The KSQL connections open while tracing is on, each with its last statement.
 */
public class KSqlMonitor {
    private static final Map<Connection, ConnectionInfo> activateConnectionMap = new ConcurrentHashMap<Connection, ConnectionInfo>();

    private KSqlMonitor() {
    }

    public static Map<Connection, ConnectionInfo> getActivateConnectionMap() {
        return activateConnectionMap;
    }
}
