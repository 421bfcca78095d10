package kd.bos.ksql.dom.expr;

/**
 * A name: column, table.column is a binary "." expression.
 */
public class SqlIdentifierExpr extends SqlExpr {
    public String value;
    public SqlIdentifierExpr() {
    super(IDENTIFIER);
    }
    public SqlIdentifierExpr(String value) {
    super(IDENTIFIER);
    this.value = value;
    }
    public String toString() {
    return value;
    }
}
