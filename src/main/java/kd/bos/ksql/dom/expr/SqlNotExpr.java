/*
 * Logical negation node wrapping its single operand expression.
 */
package kd.bos.ksql.dom.expr;

/**
 * NOT expr.
 */
public class SqlNotExpr extends SqlExpr {
    public SqlExpr expr;
    public SqlNotExpr(SqlExpr expr) {
    super(NOT);
    this.expr = expr;
    }
}
