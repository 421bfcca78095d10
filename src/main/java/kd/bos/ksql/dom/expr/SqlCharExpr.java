package kd.bos.ksql.dom.expr;

/**
 * A string literal; text holds the characters between the quotes, quotes still doubled.
 */
public class SqlCharExpr extends SqlExpr {
    public String text;
    public SqlCharExpr(String text) {
    super(CHAR);
    this.text = text;
    }
    public String toString() {
    return text;
    }
}
