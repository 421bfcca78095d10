package kd.bos.ksql.dom.stmt;

/**
 * DROP INDEX tableName.indexName or indexName [ON tableName].
 */
public class SqlDropIndexStmt extends SqlStmt {
    public String tableName;
    public String indexName;
}
