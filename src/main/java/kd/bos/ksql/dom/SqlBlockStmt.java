package kd.bos.ksql.dom;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.stmt.SqlStmt;

/**
 * A block: DECLARE items followed by statements, written BEGIN ... END or started by DECLARE.
 */
public class SqlBlockStmt extends SqlStmt {
    public List declItemList = new ArrayList();
    public List stmtList = new ArrayList();

    /**
     * A declared name.
     */
    public abstract static class DeclItem {
        public String name;
    }

    /**
     * DECLARE @name dataType[(length | precision, scale)] [= defaultValueExpr].
     */
    public static class DeclVarItem extends DeclItem {
        public String dataType;
        public int length;
        public int precision;
        public int scale;
        public SqlExpr defaultValueExpr;
    }

    /**
     * DECLARE name CURSOR FOR select.
     */
    public static class DeclCurItem extends DeclItem {
        public SqlSelectBase select;
    }
}
