package kd.bos.ksql.dom.expr;

/**
 * A decimal literal, kept as written.
 */
public class SqlDoubleExpr extends SqlExpr {
    public String text;
    public SqlDoubleExpr(String text) {
    super(DOUBLE);
    this.text = text;
    }
}
