package kd.bos.ksql.dom.expr;

/**
 * * in a select list or COUNT(*).
 */
public class SqlAllColumnExpr extends SqlExpr {
    public SqlAllColumnExpr() {
    super(ALL_COLUMN);
    }
}
