package kd.bos.ksql.dom;

import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * One item of a select list.
 */
public class SqlSelectItem extends SqlObject {
    public SqlExpr expr;
    public String alias;
    public SqlSelectItem(SqlExpr expr, String alias) {
    this.expr = expr;
    this.alias = alias;
    }
}
