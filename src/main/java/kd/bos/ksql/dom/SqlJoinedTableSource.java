/*
 * Binary node of a FROM clause. Nested joins form a tree whose left and right children are table
 * sources, which can themselves be joins.
 */
package kd.bos.ksql.dom;

import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * left JOIN right ON condition; joinType 0 inner, 1 left, 2 right, 3 full, 4 comma.
 */
public class SqlJoinedTableSource extends SqlTableSourceBase {
    public static final int INNER_JOIN = 0;
    public static final int LEFT_OUTER_JOIN = 1;
    public static final int RIGHT_OUTER_JOIN = 2;
    public static final int FULL_OUTER_JOIN = 3;
    public static final int COMMA_JOIN = 4;
    public SqlTableSourceBase left;
    public SqlTableSourceBase right;
    public int joinType;
    /**
     * The join condition, which the constructor does not set. It stays null until assigned.
     */
    public SqlExpr condition;
    public SqlJoinedTableSource(SqlTableSourceBase left, SqlTableSourceBase right, int joinType) {
    this.left = left;
    this.right = right;
    this.joinType = joinType;
    }
}
