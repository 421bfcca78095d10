/*
 * One WHEN branch of a SqlCaseExpr, stored in the case node's itemList.
 */
package kd.bos.ksql.dom.expr;

/**
 * WHEN conditionExpr THEN valueExpr.
 */
public class SqlCaseItem {
    public SqlExpr conditionExpr;
    public SqlExpr valueExpr;
    public SqlCaseItem(SqlExpr conditionExpr, SqlExpr valueExpr) {
    this.conditionExpr = conditionExpr;
    this.valueExpr = valueExpr;
    }
}
