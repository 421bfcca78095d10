/*
 * Membership test against an explicit value list. targetList starts empty and is filled after
 * construction.
 */
package kd.bos.ksql.dom.expr;

import java.util.ArrayList;
import java.util.List;

/**
 * expr [NOT] IN (targetList).
 */
public class SqlInListExpr extends SqlExpr {
    public SqlExpr expr;
    public List<SqlExpr> targetList = new ArrayList<SqlExpr>();
    public boolean not;
    public SqlInListExpr(SqlExpr expr, boolean not) {
    super(IN_LIST);
    this.expr = expr;
    this.not = not;
    }
}
