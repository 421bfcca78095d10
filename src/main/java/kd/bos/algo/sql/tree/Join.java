/*
 * Joins two relations with a join type and an optional criteria. Only left and right are children,
 * so code that walks getChildren never reaches the ON expression; that expression has to be read
 * through getCriteria.
 */
package kd.bos.algo.sql.tree;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

public class Join extends Relation {

	public enum Type {
		IMPLICIT, CROSS, INNER, LEFT, RIGHT, FULL
	}

	private final Type type;
	private final Relation left;
	private final Relation right;
	private final Optional<JoinCriteria> criteria;

	public Join(Optional<NodeLocation> location, Type type, Relation left, Relation right,
			Optional<JoinCriteria> criteria) {
		super(location);
		this.type = type;
		this.left = left;
		this.right = right;
		this.criteria = criteria;
	}

	public Type getType() {
		return type;
	}

	public Relation getLeft() {
		return left;
	}

	public Relation getRight() {
		return right;
	}

	public Optional<JoinCriteria> getCriteria() {
		return criteria;
	}

	@Override
	public List<? extends Node> getChildren() {
		// ImmutableList.of rejects nulls, so both sides must be set when the children are asked
		// for.
		return ImmutableList.of(left, right);
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitJoin(this, context);
	}
}
