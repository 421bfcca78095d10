/*
 * Membership test whose candidates come from a subquery rather than a literal list. The not flag
 * selects NOT IN.
 */
package kd.bos.ksql.dom.expr;

import kd.bos.ksql.dom.SqlSelectBase;

/**
 * expr [NOT] IN (subQuery).
 */
public class SqlInSubQueryExpr extends SqlExpr {
    public SqlExpr expr;
    public SqlSelectBase subQuery;
    public boolean not;
    public SqlInSubQueryExpr(SqlExpr expr, SqlSelectBase subQuery, boolean not) {
    super(IN_SUBQUERY);
    this.expr = expr;
    this.subQuery = subQuery;
    this.not = not;
    }
}
