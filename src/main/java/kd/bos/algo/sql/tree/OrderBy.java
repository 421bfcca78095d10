/*
 * Holds the sort items of an ORDER BY clause in the order written. They are this node's children
 * and can't be replaced.
 */
package kd.bos.algo.sql.tree;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

public class OrderBy extends Node {

	private final List<SortItem> sortItems;

	public OrderBy(Optional<NodeLocation> location, List<SortItem> sortItems) {
		super(location);
		// Copied into an immutable list; a null item makes ImmutableList.copyOf throw.
		this.sortItems = ImmutableList.copyOf(sortItems);
	}

	public List<SortItem> getSortItems() {
		return sortItems;
	}

	@Override
	public List<? extends Node> getChildren() {
		return sortItems;
	}

	@Override
	public void replaceChild(int index, Node replacement) {
		throw new UnsupportedOperationException("OrderBy.replaceChild");
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitOrderBy(this, context);
	}
}
