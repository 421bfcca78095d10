package kd.bos.ksql.dom.stmt;

import java.util.ArrayList;
import java.util.List;
import kd.bos.ksql.dom.SqlAlterTableItem;

/**
 * ALTER TABLE tableName item[, item...]; item is the first (or only) action, items all of them.
 */
public class SqlAlterTableStmt extends SqlStmt {
    public String tableName;
    public SqlAlterTableItem item;
    public List items = new ArrayList();
    public SqlAlterTableStmt(String tableName) {
    this.tableName = tableName;
    }
}
