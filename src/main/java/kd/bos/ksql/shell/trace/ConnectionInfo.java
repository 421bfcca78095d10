/*
 * Holds a traced connection's url, open time and last statement.
 */
package kd.bos.ksql.shell.trace;

/**
 * A traced open connection.
 */
public class ConnectionInfo {
    public final String url;
    public final long openTime;
    public StatementInfo lastStmtInfo;

    public ConnectionInfo(String url) {
        this.url = url;
        // Wall-clock milliseconds taken at construction.
        this.openTime = System.currentTimeMillis();
    }
}
