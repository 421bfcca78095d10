/*
 * Read-only view of a column: its schema, table, position, names and data type.
 */
package kd.bos.algo.sql.schema;

import kd.bos.algo.DataType;

public interface Column {
    Schema getSchema();
    Table getTable();
    int getIndex();
    String getName();
    String getFullName();
    DataType getDataType();
}
