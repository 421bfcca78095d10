package kd.bos.ksql.dom.expr;

import kd.bos.ksql.dom.SqlSelectBase;

/**
 * A scalar subquery used as an expression.
 */
public class QueryExpr extends SqlExpr {
    public SqlSelectBase subQuery;
    public QueryExpr(SqlSelectBase subQuery) {
    super(QUERY);
    this.subQuery = subQuery;
    }
}
