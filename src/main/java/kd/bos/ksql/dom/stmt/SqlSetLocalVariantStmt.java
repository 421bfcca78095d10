/*
 * A statement node for assigning a value to a local variable; the MySQL formatter writes it as SET
 * variant = value.
 */
package kd.bos.ksql.dom.stmt;

import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * SET @variant = value.
 */
public class SqlSetLocalVariantStmt extends SqlStmt {
    public SqlExpr variant;
    public SqlExpr value;
    public SqlSetLocalVariantStmt(SqlExpr variant, SqlExpr value) {
    this.variant = variant;
    this.value = value;
    }
}
