package kd.bos.ksql.dom.stmt;

import java.util.ArrayList;
import java.util.List;

/**
 * CREATE TABLE name (columnList, constraintList) [TABLESPACE tableSpace]; a name starting with # is a temp table, ## a global temp table.
 */
public class SqlCreateTableStmt extends SqlStmt {
    public String name;
    public List columnList = new ArrayList();
    public List constraintList = new ArrayList();
    public String tableSpace;
    public SqlCreateTableStmt(String name) {
    this.name = name;
    }
}
