package kd.bos.ksql.dom;

import java.util.ArrayList;
import java.util.List;

/**
 * INSERT INTO tableName (columnList) VALUES (valueList) or a subquery.
 */
public class SqlInsert extends SqlObject {
    public String tableName;
    /** SqlIdentifierExpr items. */
    public List columnList = new ArrayList();
    public List valueList = new ArrayList();
    public SqlSelectBase subQuery;
}
