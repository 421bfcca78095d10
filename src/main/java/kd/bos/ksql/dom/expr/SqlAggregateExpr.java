/*
 * Aggregate or window call node. The method name, argument list and ALL/DISTINCT option describe
 * the call, and an attached OVER clause makes it a window function.
 */
package kd.bos.ksql.dom.expr;

import java.util.ArrayList;
import java.util.List;

/**
 * COUNT/SUM/AVG/MAX/MIN(...) or ROW_NUMBER() with an optional OVER clause.
 */
public class SqlAggregateExpr extends SqlExpr {
    public static final int ALL = 0;
    public static final int DISTINCT = 1;
    public String methodName;
    public List<SqlExpr> paramList = new ArrayList<SqlExpr>();
    public int option = ALL;
    public SqlOverExpr overExpr;
    public SqlAggregateExpr(String methodName) {
    super(AGGREGATE);
    this.methodName = methodName;
    }
    /**
     * True only once overExpr has been assigned.
     */
    public boolean hasOver() {
    return overExpr != null;
    }
}
