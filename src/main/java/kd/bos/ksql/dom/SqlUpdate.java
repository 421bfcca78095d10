package kd.bos.ksql.dom;

import java.util.ArrayList;
import java.util.List;
import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * UPDATE updateTable SET updateList [FROM tableSource] WHERE condition.
 */
public class SqlUpdate extends SqlObject {
    public SqlTableSource updateTable;
    public SqlTableSourceBase tableSource;
    public List updateList = new ArrayList();
    public SqlExpr condition;
}
