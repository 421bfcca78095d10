/*
 * Statement node holding only the name of the view to drop.
 */
package kd.bos.ksql.dom.stmt;

/**
 * DROP VIEW viewName.
 */
public class SqlDropViewStmt extends SqlStmt {
    public String viewName;
    public SqlDropViewStmt(String viewName) {
    this.viewName = viewName;
    }
}
