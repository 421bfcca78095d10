package kd.bos.ksql.dom.stmt;

import java.util.ArrayList;
import java.util.List;

/**
 * CURSOR LOOP curName INTO intoList stmts END LOOP: open, fetch each row, close.
 */
public class SqlCursorLoopStmt extends SqlStmt {
    public String curName;
    public List intoList = new ArrayList();
    public List stmtList = new ArrayList();
}
