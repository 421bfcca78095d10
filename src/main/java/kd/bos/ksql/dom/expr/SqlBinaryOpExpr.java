package kd.bos.ksql.dom.expr;

/**
 * left operator right; see SqlBinaryOperator for the codes.
 */
public class SqlBinaryOpExpr extends SqlExpr {
    public SqlExpr left;
    public int operator;
    public SqlExpr right;
    public SqlBinaryOpExpr(SqlExpr left, int operator, SqlExpr right) {
    super(BINARY_OP);
    this.left = left;
    this.operator = operator;
    this.right = right;
    }
}
