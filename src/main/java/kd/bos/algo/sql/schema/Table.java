/*
 * A named table inside a schema whose columns can be listed or looked up by name.
 */
package kd.bos.algo.sql.schema;

public interface Table {
    String defaultName = "default";
    Schema getSchema();
    String getName();
    Column[] getColumns();
    Column lookupColumn(String name);
}
