/*
 * A named set of tables with column lookup by name parts, function resolution and a
 * case-sensitivity flag.
 */
package kd.bos.algo.sql.schema;

public interface Schema {
    String getName();
    Table[] getTables();
    Table getTable(String name);
    Column getColumn(String[] nameParts);
    FuncFactory getFuncFactory();
    boolean isIgnoreCase();
}
