/*
 * Base of grouping elements. A subclass supplies its expressions through getExpressions, and those
 * become the node's children.
 */
package kd.bos.algo.sql.tree;

import java.util.List;
import java.util.Optional;

public abstract class GroupingElement extends Node {

	protected GroupingElement(Optional<NodeLocation> location) {
		super(location);
	}

	public abstract List<Expr> getExpressions();

	@Override
	public List<? extends Node> getChildren() {
		return getExpressions();
	}

	@Override
	public void replaceChild(int index, Node replacement) {
		// The message names the concrete class, e.g. SimpleGroupBy.replaceChild.
		throw new UnsupportedOperationException(getClass().getSimpleName() + ".replaceChild");
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitGroupingElement(this, context);
	}
}
