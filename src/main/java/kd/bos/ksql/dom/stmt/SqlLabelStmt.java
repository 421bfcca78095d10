/*
 * A statement node holding a label name, which the MySQL formatter writes followed by a colon.
 */
package kd.bos.ksql.dom.stmt;

/**
 * name: label.
 */
public class SqlLabelStmt extends SqlStmt {
    public String name;
    public SqlLabelStmt(String name) {
    this.name = name;
    }
}
