package kd.bos.ksql.dom.expr;

/**
 * PRIOR name in a hierarchical query.
 */
public class SqlPriorIdentifierExpr extends SqlExpr {
    public String value;
    public SqlPriorIdentifierExpr(String value) {
    super(PRIOR_IDENTIFIER);
    this.value = value;
    }
}
