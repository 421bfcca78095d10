/*
 * A select-list item that has no children and throws on replaceChild, so it ends any walk over
 * getChildren; only its optional name prefix sets one instance apart from another.
 */
package kd.bos.algo.sql.tree;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

/**
 * "*" or "prefix.*" in a select list.
 */
public class AllColumns extends SelectItem {

	/**
	 * Empty when the one-argument constructor is used. The two-argument constructor always fills
	 * it, so its prefix must not be null, because Optional.of rejects null.
	 */
	private final Optional<QualifiedName> prefix;

	public AllColumns(NodeLocation location) {
		super(Optional.of(location));
		this.prefix = Optional.empty();
	}

	public AllColumns(Optional<NodeLocation> location, QualifiedName prefix) {
		super(location);
		this.prefix = Optional.of(prefix);
	}

	public Optional<QualifiedName> getPrefix() {
		return prefix;
	}

	@Override
	public List<? extends Node> getChildren() {
		return ImmutableList.of();
	}

	@Override
	public void replaceChild(int index, Node replacement) {
		throw new UnsupportedOperationException("AllColumns.replaceChild");
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitAllColumns(this, context);
	}
}
