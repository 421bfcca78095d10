package kd.bos.ksql.dom.expr;

/**
 * An integer literal too large for int.
 */
public class SqlLongExpr extends SqlExpr {
    public long value;
    public String text;
    public SqlLongExpr(long value) {
    super(LONG);
    this.value = value;
    this.text = String.valueOf(value);
    }
}
