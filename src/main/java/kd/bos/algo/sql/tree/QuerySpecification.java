/*
 * Holds one SELECT query block: the select list and the optional FROM, WHERE, GROUP BY, HAVING,
 * ORDER BY and limit clauses, each absent clause being an empty Optional. Visitors reach it
 * through visitQuerySpecification, and tree walks reach its parts through getChildren.
 */
package kd.bos.algo.sql.tree;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

public class QuerySpecification extends QueryBody {

	private final Select select;
	private final Optional<Relation> from;
	private final Optional<Expr> where;
	private final Optional<GroupBy> groupBy;
	private final Optional<Expr> having;
	private final Optional<OrderBy> orderBy;
	/**
	 * Kept as text rather than as a node, so getChildren leaves it out.
	 */
	private final Optional<String> limit;

	public QuerySpecification(Optional<NodeLocation> location, Select select, Optional<Relation> from,
			Optional<Expr> where, Optional<GroupBy> groupBy, Optional<Expr> having, Optional<OrderBy> orderBy,
			Optional<String> limit) {
		super(location);
		this.select = select;
		this.from = from;
		this.where = where;
		this.groupBy = groupBy;
		this.having = having;
		this.orderBy = orderBy;
		this.limit = limit;
	}

	public Select getSelect() {
		return select;
	}

	public Optional<Relation> getFrom() {
		return from;
	}

	public Optional<Expr> getWhere() {
		return where;
	}

	public Optional<GroupBy> getGroupBy() {
		return groupBy;
	}

	public Optional<Expr> getHaving() {
		return having;
	}

	public Optional<OrderBy> getOrderBy() {
		return orderBy;
	}

	public Optional<String> getLimit() {
		return limit;
	}

	@Override
	public List<? extends Node> getChildren() {
		// Children come in clause order and absent clauses are skipped, so an index depends on
		// which clauses are present: without FROM, a WHERE is child 1.
		ImmutableList.Builder<Node> nodes = ImmutableList.builder();
		nodes.add(select);
		from.ifPresent(nodes::add);
		where.ifPresent(nodes::add);
		groupBy.ifPresent(nodes::add);
		having.ifPresent(nodes::add);
		orderBy.ifPresent(nodes::add);
		return nodes.build();
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitQuerySpecification(this, context);
	}
}
