package kd.bos.ksql.dom;

import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * ORDER BY (or index column) item; mode 0 ASC, 1 DESC.
 */
public class SqlOrderByItem extends SqlObject {
    public SqlExpr expr;
    public int mode;
    /** -1 normal order, 2/3/4 Chinese collation orders. */
    public int chineseOrderByMode = -1;
    public SqlOrderByItem(SqlExpr expr, int mode) {
    this.expr = expr;
    this.mode = mode;
    }
}
