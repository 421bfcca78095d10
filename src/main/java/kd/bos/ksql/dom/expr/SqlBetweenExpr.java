/*
 * Range test node that keeps the tested value and both bounds as separate expressions. The not
 * flag turns it into NOT BETWEEN.
 */
package kd.bos.ksql.dom.expr;

/**
 * testExpr [NOT] BETWEEN beginExpr AND endExpr.
 */
public class SqlBetweenExpr extends SqlExpr {
    public SqlExpr testExpr;
    public SqlExpr beginExpr;
    public SqlExpr endExpr;
    public boolean not;
    public SqlBetweenExpr(SqlExpr testExpr, SqlExpr beginExpr, SqlExpr endExpr, boolean not) {
    super(BETWEEN);
    this.testExpr = testExpr;
    this.beginExpr = beginExpr;
    this.endExpr = endExpr;
    this.not = not;
    }
}
