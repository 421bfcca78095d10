/*
 * Conditional statement. Each branch is an untyped list that starts empty, so an IF without ELSE
 * leaves falseStmtList empty.
 */
package kd.bos.ksql.dom.stmt;

import java.util.ArrayList;
import java.util.List;
import kd.bos.ksql.dom.expr.SqlExpr;

/**
 * IF condition stmts [ELSE stmts].
 */
public class SqlIfStmt extends SqlStmt {
    public SqlExpr condition;
    public List trueStmtList = new ArrayList();
    public List falseStmtList = new ArrayList();
}
