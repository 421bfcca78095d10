package kd.bos.ksql.shell.trace;

import org.apache.log4j.Logger;

/**
 * Writes the statements of KSQL connections to the log4j logger "kd.bos.ksql.trace". Tracing is
 * on when the system property ksql.trace is true.
 */
public class ConnectionLogger {
    private static final Logger traceLogger = Logger.getLogger("kd.bos.ksql.trace");

    public static boolean isValid() {
        return Boolean.getBoolean("ksql.trace");
    }

    public void write(LogItem item) {
        if (item != null) {
            traceLogger.info(item);
        }
    }
}
