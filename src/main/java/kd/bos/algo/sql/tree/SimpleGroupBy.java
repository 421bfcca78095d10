/*
 * A grouping element made of a plain list of column expressions. The list is copied into an
 * immutable one that also serves as the children.
 */
package kd.bos.algo.sql.tree;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

public class SimpleGroupBy extends GroupingElement {

	private final List<Expr> columns;

	public SimpleGroupBy(Optional<NodeLocation> location, List<Expr> columns) {
		super(location);
		this.columns = ImmutableList.copyOf(columns);
	}

	@Override
	public List<Expr> getExpressions() {
		return columns;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitSimpleGroupBy(this, context);
	}
}
