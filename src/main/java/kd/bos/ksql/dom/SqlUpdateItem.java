/*
 * Single-column assignment in a SET list, pairing the target column name with its value
 * expression.
 */
package kd.bos.ksql.dom;

import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * column = expr.
 */
public class SqlUpdateItem extends AbstractUpdateItem {
    public String name;
    public SqlExpr expr;
    public SqlUpdateItem(String name, SqlExpr expr) {
    this.name = name;
    this.expr = expr;
    }
}
