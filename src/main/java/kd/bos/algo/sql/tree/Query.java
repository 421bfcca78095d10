/*
 * Root statement of a query. It wraps one query body as its only child and, like every Statement,
 * throws on replaceChild, so the body can't be swapped in place.
 */
package kd.bos.algo.sql.tree;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

public class Query extends Statement {

	private final QueryBody queryBody;

	public Query(Optional<NodeLocation> location, QueryBody queryBody) {
		super(location);
		this.queryBody = queryBody;
	}

	public QueryBody getQueryBody() {
		return queryBody;
	}

	@Override
	public List<? extends Node> getChildren() {
		return ImmutableList.of(queryBody);
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitQuery(this, context);
	}
}
