/*
 * Statement node holding only the name of the table to drop.
 */
package kd.bos.ksql.dom.stmt;

/**
 * DROP TABLE tableName.
 */
public class SqlDropTableStmt extends SqlStmt {
    public String tableName;
    public SqlDropTableStmt(String tableName) {
    this.tableName = tableName;
    }
}
