/*
 * Carries no data of its own; the NULL kind code alone identifies the literal.
 */
package kd.bos.ksql.dom.expr;

/**
 * NULL.
 */
public class SqlNullExpr extends SqlExpr {
    public SqlNullExpr() {
    super(NULL);
    }
}
