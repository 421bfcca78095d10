package kd.bos.ksql.shell.trace;

/**
 * The last statement a traced connection ran.
 */
public class StatementInfo {
    public final String sql;
    public final long createTime;
    public long closedTime;

    public StatementInfo(String sql) {
        this.sql = sql;
        this.createTime = System.currentTimeMillis();
    }
}
