package kd.bos.ksql.dom;

import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * ALTER COLUMN columnName SET DEFAULT value.
 */
public class SqlAlterTableAddDefaultItem extends SqlAlterTableItem {
    public String columnName;
    public SqlExpr value;
}
