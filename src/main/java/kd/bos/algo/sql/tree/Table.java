/*
 * A named table in a FROM clause. It is a query body with no children, so it ends any walk, and
 * like every Relation it throws on replaceChild.
 */
package kd.bos.algo.sql.tree;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

/**
 * A table named in FROM. Not the schema interface kd.bos.algo.sql.schema.Table.
 */
public class Table extends QueryBody {

	private final QualifiedName name;

	public Table(Optional<NodeLocation> location, QualifiedName name) {
		super(location);
		this.name = name;
	}

	public QualifiedName getName() {
		return name;
	}

	@Override
	public List<? extends Node> getChildren() {
		return ImmutableList.of();
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitTable(this, context);
	}
}
