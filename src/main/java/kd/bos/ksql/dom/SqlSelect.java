package kd.bos.ksql.dom;

import java.util.ArrayList;
import java.util.List;
import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * SELECT [DISTINCT] [TOP n] items [INTO t] FROM ... WHERE ... GROUP BY ... HAVING ... ORDER BY.
 */
public class SqlSelect extends SqlSelectBase {
    public List<SqlSelectItem> selectList = new ArrayList<SqlSelectItem>();
    public SqlTableSourceBase tableSource;
    public SqlExpr condition;
    public List<SqlExpr> groupBy = new ArrayList<SqlExpr>();
    public boolean hasWithRollUp;
    public SqlExpr having;
    public List<SqlOrderByItem> orderBy = new ArrayList<SqlOrderByItem>();
    /** 0 none, 1 DISTINCT, 2 DISTINCTROW. */
    public int distinct;
    public SqlSelectLimit limit;
    public SqlSelectInto into;
    public Object hierarchicalQueryClause;
}
