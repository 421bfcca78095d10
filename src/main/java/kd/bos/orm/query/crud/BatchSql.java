/*
 * Pairs one SQL text with a growing list of parameter rows, so the same statement can run as a
 * batch over many rows.
 */
package kd.bos.orm.query.crud;

import java.util.ArrayList;
import java.util.List;

/**
 * 一条批量执行的sql语句及其各行参数。sql为null表示没有可更新的字段（空更新）。
 */
public class BatchSql {
    private String sql;
    private List<Object[]> params = new ArrayList<Object[]>();

    public BatchSql(String sql) {
        this.sql = sql;
    }

    public void addParam(Object[] param) {
        params.add(param);
    }

    public String getSql() {
        return sql;
    }

    public List<Object[]> getParams() {
        return params;
    }

    public boolean isEmptyUpdate() {
        return sql == null;
    }

    @Override
    public String toString() {
        // Gives the bare SQL text, which is null for an empty update.
        return sql;
    }
}
