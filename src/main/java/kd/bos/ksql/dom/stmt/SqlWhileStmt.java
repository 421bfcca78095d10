/*
 * A loop node whose stmtList starts empty; the formatter casts each body entry to SqlStmt.
 */
package kd.bos.ksql.dom.stmt;

import java.util.ArrayList;
import java.util.List;
import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * WHILE condition stmts.
 */
public class SqlWhileStmt extends SqlStmt {
    public SqlExpr condition;
    public List stmtList = new ArrayList();
}
