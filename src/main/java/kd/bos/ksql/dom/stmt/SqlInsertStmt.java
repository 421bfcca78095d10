/*
 * Statement wrapper around a SqlInsert, which holds the target table, the columns and either
 * values or a subquery.
 */
package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.dom.SqlInsert;

/**
 * INSERT statement.
 */
public class SqlInsertStmt extends SqlStmt {
    public SqlInsert insert;
    public SqlInsertStmt(SqlInsert insert) {
    this.insert = insert;
    }
}
