/*
 * Statement wrapper around a SqlDelete, which holds the table, the aliased source and the
 * condition.
 */
package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.dom.SqlDelete;

/**
 * DELETE statement.
 */
public class SqlDeleteStmt extends SqlStmt {
    public SqlDelete delete;
    public SqlDeleteStmt(SqlDelete delete) {
    this.delete = delete;
    }
}
