/*
 * Holds one statement and its parameters as given; each statement the router produces shares the
 * caller's params array.
 */
package kd.bos.xdb.sharding.sql;

/**
 * One executable statement with its parameters.
 */
public class SQLInfo {

    private String sql;
    private Object[] params;

    public SQLInfo(String sql, Object[] params) {
        this.sql = sql;
        this.params = params;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getParams() {
        return params;
    }
}
