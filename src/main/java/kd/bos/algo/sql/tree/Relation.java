package kd.bos.algo.sql.tree;

import java.util.Optional;

/**
 * Something rows come from in a FROM clause. Read only, like Statement.
 */
public abstract class Relation extends Node {

	protected Relation(Optional<NodeLocation> location) {
		super(location);
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitRelation(this, context);
	}

	@Override
	public void replaceChild(int index, Node replacement) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + ".replaceChild");
	}
}
