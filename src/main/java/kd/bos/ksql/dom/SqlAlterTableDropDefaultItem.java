package kd.bos.ksql.dom;

/**
 * ALTER COLUMN columnName DROP DEFAULT.
 */
public class SqlAlterTableDropDefaultItem extends SqlAlterTableItem {
    public String columnName;
}
