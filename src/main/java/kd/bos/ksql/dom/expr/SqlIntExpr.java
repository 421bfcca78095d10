/*
 * Integer literal node. The constructor sets text from value once, so 42 gives "42", and later
 * changes to value do not update text.
 */
package kd.bos.ksql.dom.expr;

/**
 * An integer literal.
 */
public class SqlIntExpr extends SqlExpr {
    public int value;
    public String text;
    public SqlIntExpr(int value) {
    super(INT);
    this.value = value;
    this.text = String.valueOf(value);
    }
    public String toString() {
    return text;
    }
}
