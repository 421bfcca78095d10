/*
 * Existence test node over a subquery. The not flag selects NOT EXISTS, so both forms share one
 * node type.
 */
package kd.bos.ksql.dom.expr;

import kd.bos.ksql.dom.SqlSelectBase;

/**
 * [NOT] EXISTS (subQuery).
 */
public class SqlExistsExpr extends SqlExpr {
    public SqlSelectBase subQuery;
    public boolean not;
    public SqlExistsExpr(SqlSelectBase subQuery, boolean not) {
    super(EXISTS);
    this.subQuery = subQuery;
    this.not = not;
    }
}
