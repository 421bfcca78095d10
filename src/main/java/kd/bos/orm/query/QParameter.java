/*
 * getSql, and therefore toString, returns the SQL as stored unless both a builder and a query
 * context are set. In that case it returns the builder's rewrite, computed again on each call.
 */
package kd.bos.orm.query;

import java.util.function.BiFunction;

/**
 * 带参数的SQL片段：过滤条件、子查询转换后的SQL及其参数。
 * A SQL builder, when set, rewrites the SQL against the query context it is used in.
 */
public class QParameter {
	private String sql;
	private Object[] parameters;
	private QContext ctx;
	private BiFunction<String, QContext, String> sqlBuilder;
	private QFilter matchTransferQFilter;

	public QParameter(String sql, Object parameter) {
		// The single argument becomes a one-element array, even when it is null.
		this(sql, new Object[] { parameter });
	}

	public QParameter(String sql, Object[] parameters) {
		this.sql = sql;
		// A null array becomes an empty one, so getParameters never returns null.
		this.parameters = parameters == null ? new Object[0] : parameters;
	}

	public String getSql() {
		if (sqlBuilder != null && ctx != null) {
			return sqlBuilder.apply(sql, ctx);
		}
		return sql;
	}

	public Object[] getParameters() {
		return parameters;
	}

	public void setQContext(QContext ctx) {
		this.ctx = ctx;
	}

	public void setSQLBuilder(BiFunction<String, QContext, String> sqlBuilder) {
		this.sqlBuilder = sqlBuilder;
	}

	public void setMatchTransferQFilter(QFilter matchTransferQFilter) {
		this.matchTransferQFilter = matchTransferQFilter;
	}

	public QFilter getMatchTransferQFilter() {
		return matchTransferQFilter;
	}

	@Override
	public String toString() {
		return getSql();
	}
}
