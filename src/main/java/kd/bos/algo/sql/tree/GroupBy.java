/*
 * Holds the grouping elements of a GROUP BY clause and a distinct flag. The elements are this
 * node's children and can't be replaced.
 */
package kd.bos.algo.sql.tree;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

public class GroupBy extends Node {

	private final boolean distinct;
	private final List<GroupingElement> groupingElements;

	public GroupBy(Optional<NodeLocation> location, boolean distinct, List<GroupingElement> groupingElements) {
		super(location);
		this.distinct = distinct;
		// An immutable copy, so later changes to the caller's list don't reach this node.
		// ImmutableList.copyOf throws on a null element.
		this.groupingElements = ImmutableList.copyOf(groupingElements);
	}

	public boolean isDistinct() {
		return distinct;
	}

	public List<GroupingElement> getGroupingElements() {
		return groupingElements;
	}

	@Override
	public List<? extends Node> getChildren() {
		// The same list the getter returns, so child i is grouping element i.
		return groupingElements;
	}

	@Override
	public void replaceChild(int index, Node replacement) {
		throw new UnsupportedOperationException("GroupBy.replaceChild");
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitGroupBy(this, context);
	}
}
