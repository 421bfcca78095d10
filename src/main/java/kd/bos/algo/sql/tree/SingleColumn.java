/*
 * One expression in a select list with an optional alias. The expression is the only child and
 * can't be replaced through replaceChild.
 */
package kd.bos.algo.sql.tree;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

public class SingleColumn extends SelectItem {

	private final Expr expression;
	private final Optional<String> alias;

	public SingleColumn(Optional<NodeLocation> location, Expr expression, Optional<String> alias) {
		super(location);
		this.expression = expression;
		this.alias = alias;
	}

	public Expr getExpression() {
		return expression;
	}

	public Optional<String> getAlias() {
		return alias;
	}

	@Override
	public List<? extends Node> getChildren() {
		// ImmutableList.of throws on null, so the expression must be set before the children are
		// asked for.
		return ImmutableList.of(expression);
	}

	@Override
	public void replaceChild(int index, Node replacement) {
		throw new UnsupportedOperationException("SingleColumn.replaceChild");
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitSingleColumn(this, context);
	}
}
