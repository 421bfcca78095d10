/*
 * Carries the single expression of an ON condition for a Join.
 */
package kd.bos.algo.sql.tree;

public class JoinOn extends JoinCriteria {

	private final Expr expression;

	public JoinOn(Expr expression) {
		this.expression = expression;
	}

	public Expr getExpression() {
		return expression;
	}
}
