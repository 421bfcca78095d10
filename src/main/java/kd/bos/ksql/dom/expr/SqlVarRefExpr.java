package kd.bos.ksql.dom.expr;

/**
 * A parameter marker ? or a local variable @name.
 */
public class SqlVarRefExpr extends SqlExpr {
    public String text;
    public SqlVarRefExpr(String text) {
    super(VARIANT_REF);
    this.text = text;
    }
}
