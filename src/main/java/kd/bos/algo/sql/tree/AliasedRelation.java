/*
 * Gives a relation an alias and a list of column names. The wrapped relation is its single child,
 * and because Relation throws on replaceChild, that child can't be swapped in place.
 */
package kd.bos.algo.sql.tree;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

public class AliasedRelation extends Relation {

	private final Relation relation;
	private final String alias;
	/**
	 * Stored as passed in, unlike GroupBy and Select, which copy their lists into immutable ones.
	 */
	private final List<String> columnNames;

	public AliasedRelation(Optional<NodeLocation> location, Relation relation, String alias, List<String> columnNames) {
		super(location);
		this.relation = relation;
		this.alias = alias;
		this.columnNames = columnNames;
	}

	public Relation getRelation() {
		return relation;
	}

	public String getAlias() {
		return alias;
	}

	public List<String> getColumnNames() {
		return columnNames;
	}

	@Override
	public List<? extends Node> getChildren() {
		return ImmutableList.of(relation);
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitAliasedRelation(this, context);
	}
}
