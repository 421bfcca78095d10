/*
 * Unary minus node wrapping the operand expression it negates.
 */
package kd.bos.ksql.dom.expr;

/**
 * -expr.
 */
public class SqlNegativeExpr extends SqlExpr {
    public SqlExpr expr;
    public SqlNegativeExpr(SqlExpr expr) {
    super(NEGATIVE);
    this.expr = expr;
    }
}
