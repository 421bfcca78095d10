/*
 * A statement node holding the cursor name that the MySQL formatter writes after OPEN.
 */
package kd.bos.ksql.dom.stmt;

/**
 * OPEN curName.
 */
public class SqlOpenStmt extends SqlStmt {
    public String curName;
    public SqlOpenStmt(String curName) {
    this.curName = curName;
    }
}
