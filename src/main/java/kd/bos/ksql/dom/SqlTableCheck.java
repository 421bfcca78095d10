package kd.bos.ksql.dom;

import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * CONSTRAINT name CHECK (expr).
 */
public class SqlTableCheck extends SqlTableConstraint {
    public SqlExpr expr;
}
