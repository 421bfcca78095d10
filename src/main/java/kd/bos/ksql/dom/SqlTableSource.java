/*
 * Leaf table source that pairs a table name with the alias field inherited from the base.
 */
package kd.bos.ksql.dom;

/**
 * A named table.
 */
public class SqlTableSource extends SqlTableSourceBase {
    public String name;
    public SqlTableSource(String name, String alias) {
    this.name = name;
    this.alias = alias;
    }
}
