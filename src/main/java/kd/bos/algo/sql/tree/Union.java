/*
 * A set operation over a list of relations. The relations are copied into an immutable list that
 * SetOperation returns as the children, and the distinct flag passes up to SetOperation.
 */
package kd.bos.algo.sql.tree;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

public class Union extends SetOperation {

	private final List<Relation> relations;

	public Union(Optional<NodeLocation> location, List<Relation> relations, boolean distinct) {
		super(location, distinct);
		this.relations = ImmutableList.copyOf(relations);
	}

	@Override
	public List<Relation> getRelations() {
		return relations;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitUnion(this, context);
	}
}
