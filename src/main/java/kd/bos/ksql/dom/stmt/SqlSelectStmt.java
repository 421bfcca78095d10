/*
 * A statement node wrapping a select or union query tree; the constructor stores the given
 * reference.
 */
package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.dom.SqlSelectBase;

/**
 * A query statement.
 */
public class SqlSelectStmt extends SqlStmt {
    public SqlSelectBase select;
    public SqlSelectStmt(SqlSelectBase select) {
    this.select = select;
    }
}
