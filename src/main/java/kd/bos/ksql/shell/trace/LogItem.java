/*
 * Carries the fields of one traced statement run. toString prints only some of them, on three
 * lines, and leaves out url, user, password, executeTime and bytes.
 */
package kd.bos.ksql.shell.trace;

import java.sql.Timestamp;

/**
 * One statement execution as the connection logger records it.
 */
public class LogItem {
    public String url;
    public String username;
    public String password;
    public String method;
    public Timestamp executeTime;
    public int dbType;
    public String ksql;
    public String dialect_sql;
    /**
     * Translation time in milliseconds.
     */
    public long transtimespan;
    /**
     * Execution time in milliseconds.
     */
    public long timespan;
    public int conn_id;
    public long bytes;
    public int updateCount;
    public String errorMessage;

    public String toString() {
        // For example, method execute, conn 3, db 2, trans 1, exec 5 and rows 0 give "execute
        // conn=3 db=2 trans=1ms exec=5ms rows=0", then the ksql and sql lines after CRLF; error
        // appears only when errorMessage is non-null.
        return method + " conn=" + conn_id + " db=" + dbType + " trans=" + transtimespan + "ms exec=" + timespan
                + "ms rows=" + updateCount + (errorMessage != null ? " error=" + errorMessage : "") + "\r\nksql: "
                + ksql + "\r\nsql: " + dialect_sql;
    }
}
