/*
 * Holds the text of a national-character string literal.
 */
package kd.bos.ksql.dom.expr;

/**
 * An N'...' string literal.
 */
public class SqlNCharExpr extends SqlExpr {
    public String text;
    public SqlNCharExpr(String text) {
    super(NCHAR);
    this.text = text;
    }
}
