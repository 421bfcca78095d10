package kd.bos.ksql.dom.stmt;

import java.util.ArrayList;
import java.util.List;

/**
 * CREATE [UNIQUE] INDEX indexName ON tableName (itemList of SqlOrderByItem).
 */
public class SqlCreateIndexStmt extends SqlStmt {
    public String indexName;
    public String tableName;
    public List itemList = new ArrayList();
    public boolean isUnique;
}
