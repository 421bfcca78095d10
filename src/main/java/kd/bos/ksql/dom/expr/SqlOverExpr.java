/*
 * Window specification of an aggregate. It extends Object, not SqlExpr, and both of its lists
 * start empty.
 */
package kd.bos.ksql.dom.expr;

import java.util.ArrayList;
import java.util.List;
import kd.bos.ksql.dom.SqlOrderByItem;

/**
 * OVER (PARTITION BY ... ORDER BY ...).
 */
public class SqlOverExpr {
    public List<SqlExpr> partition = new ArrayList<SqlExpr>();
    public List<SqlOrderByItem> orderBy = new ArrayList<SqlOrderByItem>();
}
