/*
 * Statement node holding only the name of the cursor to deallocate.
 */
package kd.bos.ksql.dom.stmt;

/**
 * DEALLOCATE curName.
 */
public class SqlDeallocateStmt extends SqlStmt {
    public String curName;
    public SqlDeallocateStmt(String curName) {
    this.curName = curName;
    }
}
