/*
 * Fetch statement naming a cursor. intoList collects the target expressions of the INTO clause.
 */
package kd.bos.ksql.dom.stmt;

import java.util.ArrayList;
import java.util.List;

/**
 * FETCH curName INTO intoList.
 */
public class SqlFetchStmt extends SqlStmt {
    public String curName;
    public List intoList = new ArrayList();
}
