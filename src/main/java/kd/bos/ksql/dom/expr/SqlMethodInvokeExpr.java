/*
 * Function call node. owner stays null unless assigned, as for an unqualified call. parameters
 * starts empty and is appended to after construction.
 */
package kd.bos.ksql.dom.expr;

import java.util.ArrayList;
import java.util.List;

/**
 * [owner.]methodName(parameters).
 */
public class SqlMethodInvokeExpr extends SqlExpr {
    public SqlExpr owner;
    public String methodName;
    public List<SqlExpr> parameters = new ArrayList<SqlExpr>();
    public SqlMethodInvokeExpr(String methodName) {
    super(METHOD_INVOKE);
    this.methodName = methodName;
    }
}
