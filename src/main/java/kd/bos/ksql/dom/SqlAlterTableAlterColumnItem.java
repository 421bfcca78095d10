/*
 * Wraps the single replacement column definition given for an ALTER COLUMN action.
 */
package kd.bos.ksql.dom;

/**
 * ALTER COLUMN columnDef.
 */
public class SqlAlterTableAlterColumnItem extends SqlAlterTableItem {
    public SqlColumnDef columnDef;
    public SqlAlterTableAlterColumnItem(SqlColumnDef columnDef) {
    this.columnDef = columnDef;
    }
}
