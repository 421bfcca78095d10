/*
 * Statement node holding only the name of the cursor to close.
 */
package kd.bos.ksql.dom.stmt;

/**
 * CLOSE curName.
 */
public class SqlCloseStmt extends SqlStmt {
    public String curName;
    public SqlCloseStmt(String curName) {
    this.curName = curName;
    }
}
