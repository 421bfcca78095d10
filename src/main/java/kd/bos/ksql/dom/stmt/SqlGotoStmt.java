/*
 * Jump statement node holding only the target label name.
 */
package kd.bos.ksql.dom.stmt;

/**
 * GOTO name.
 */
public class SqlGotoStmt extends SqlStmt {
    public String name;
    public SqlGotoStmt(String name) {
    this.name = name;
    }
}
