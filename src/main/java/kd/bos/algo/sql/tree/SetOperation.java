package kd.bos.algo.sql.tree;

import java.util.List;
import java.util.Optional;

/**
 * Base of set operations over several relations with a distinct flag. Subclasses supply the
 * relations, which become the children, and visitors reach the node through visitSetOperation
 * unless a subclass overrides accept.
 */
public abstract class SetOperation extends QueryBody {

	private final boolean distinct;

	protected SetOperation(Optional<NodeLocation> location, boolean distinct) {
		super(location);
		this.distinct = distinct;
	}

	public boolean isDistinct() {
		return distinct;
	}

	public abstract List<Relation> getRelations();

	@Override
	public List<? extends Node> getChildren() {
		return getRelations();
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitSetOperation(this, context);
	}
}
