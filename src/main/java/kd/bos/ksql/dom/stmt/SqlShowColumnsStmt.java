/*
 * Holds the table name that the MySQL formatter appends, unquoted, after SHOW COLUMNS FROM.
 */
package kd.bos.ksql.dom.stmt;

/**
 * SHOW COLUMNS FROM tableName.
 */
public class SqlShowColumnsStmt extends SqlStmt {
    public String tableName;
    public SqlShowColumnsStmt(String tableName) {
    this.tableName = tableName;
    }
}
