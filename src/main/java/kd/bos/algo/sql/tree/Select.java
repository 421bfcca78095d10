/*
 * Holds the select list and a DISTINCT flag. The select items are its children, in the order
 * written, and can't be replaced.
 */
package kd.bos.algo.sql.tree;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

public class Select extends Node {

	private final boolean distinct;
	private final List<SelectItem> selectItems;

	public Select(Optional<NodeLocation> location, boolean distinct, List<SelectItem> selectItems) {
		super(location);
		this.distinct = distinct;
		// An immutable copy: a null item makes ImmutableList.copyOf throw, and later edits to the
		// caller's list have no effect here.
		this.selectItems = ImmutableList.copyOf(selectItems);
	}

	public boolean isDistinct() {
		return distinct;
	}

	public List<SelectItem> getSelectItems() {
		return selectItems;
	}

	@Override
	public List<? extends Node> getChildren() {
		return selectItems;
	}

	@Override
	public void replaceChild(int index, Node replacement) {
		throw new UnsupportedOperationException("Select.replaceChild");
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitSelect(this, context);
	}
}
