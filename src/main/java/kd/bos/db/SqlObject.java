/*
 * Builds a SQL string and its parameter list together, so clauses and their parameters can be
 * appended in step. The text lives in a StringBuilder and the parameters in a list; getParams
 * returns a new array each time.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlObject {

    private StringBuilder sql;
    private List<SqlParameter> params;

    public SqlObject() {
        sql = new StringBuilder();
        params = new ArrayList<SqlParameter>();
    }

    public SqlObject(String sql, SqlParameter[] params) {
        this();
        setSql(sql);
        setParams(params);
    }

    public String getSql() {
        return sql.toString();
    }

    /**
     * Trims trailing text such as a separator, for example "a, b, " with len 2 becomes "a, b"; len
     * larger than the current length throws StringIndexOutOfBoundsException.
     */
    public void removeLast(int len) {
        sql.setLength(sql.length() - len);
    }

    public void setSql(String sql) {
        this.sql.setLength(0);
        // Null clears the text, leaving "".
        if (sql != null) this.sql.append(sql);
    }

    public SqlParameter[] getParams() {
        return params.toArray(new SqlParameter[params.size()]);
    }

    public void setParams(SqlParameter[] params) {
        this.params.clear();
        // Null or an empty array just clears the list.
        if (params != null && params.length > 0) {
            this.params.addAll(Arrays.asList(params));
        }
    }

    public SqlObject appendSql(String sql) {
        this.sql.append(sql);
        return this;
    }

    public SqlObject addParam(SqlParameter sp) {
        this.params.add(sp);
        return this;
    }

    public void clearParams() {
        this.params.clear();
    }

    @Override
    public String toString() {
        // The SQL text followed by the list's own formatting, such as "select ?[p1]".
        return this.sql + this.params.toString();
    }
}
