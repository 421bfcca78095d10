/*
 * A statement node wrapping an update tree, which the MySQL formatter reads from the update field.
 */
package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.dom.SqlUpdate;

/**
 * UPDATE statement.
 */
public class SqlUpdateStmt extends SqlStmt {
    public SqlUpdate update;
    public SqlUpdateStmt(SqlUpdate update) {
    this.update = update;
    }
}
