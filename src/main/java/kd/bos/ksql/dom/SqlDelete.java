package kd.bos.ksql.dom;

import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * DELETE FROM tableName (or a table source with alias) WHERE condition.
 */
public class SqlDelete extends SqlObject {
    public String tableName;
    public SqlTableSourceBase tableSource;
    public SqlExpr condition;
}
