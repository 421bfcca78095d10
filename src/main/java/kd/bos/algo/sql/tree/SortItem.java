/*
 * Pairs a sort key expression with ascending or descending order. The key is the only child and
 * can't be replaced.
 */
package kd.bos.algo.sql.tree;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

/**
 * One ORDER BY entry of a statement; expressions sort through SortOrder instead.
 */
public class SortItem extends Node {

	public enum Ordering {
		ASCENDING, DESCENDING
	}

	private final Expr sortKey;
	private final Ordering ordering;

	public SortItem(Optional<NodeLocation> location, Expr sortKey, Ordering ordering) {
		super(location);
		this.sortKey = sortKey;
		this.ordering = ordering;
	}

	public Expr getSortKey() {
		return sortKey;
	}

	public Ordering getOrdering() {
		return ordering;
	}

	@Override
	public List<? extends Node> getChildren() {
		// Only the key is a child; the ordering is read through getOrdering. ImmutableList.of
		// needs a non-null key.
		return ImmutableList.of(sortKey);
	}

	@Override
	public void replaceChild(int index, Node replacement) {
		throw new UnsupportedOperationException("SortItem.replaceChild");
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitSortItem(this, context);
	}
}
