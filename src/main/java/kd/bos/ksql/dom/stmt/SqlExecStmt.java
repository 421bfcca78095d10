/*
 * Procedure call statement. Both fields are filled after construction, and paramList starts empty.
 */
package kd.bos.ksql.dom.stmt;

import java.util.ArrayList;
import java.util.List;

/**
 * EXEC processName params.
 */
public class SqlExecStmt extends SqlStmt {
    public String processName;
    public List paramList = new ArrayList();
}
