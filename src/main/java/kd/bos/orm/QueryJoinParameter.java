/*
 * Describes a join query for queryJoinDataSet in a mutable, fluent form. It holds a main entity,
 * an ordered list of QueryJoin entries, each with an entity, a join type that stays LEFT unless
 * set, and ON and AND condition strings, plus the select, order-by, top and QFilter values.
 * Setters return this so calls can be chained, as QueryJoinSampleCode does.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.JoinType;
import kd.bos.orm.query.QFilter;

public class QueryJoinParameter {
	private String mainEntity;
	public static class QueryJoin {
		String joinEntity;
		JoinType joinType = JoinType.LEFT;
		String onFilter;
		String andFilters;
		public QueryJoin(String joinEntity) {
			this.joinEntity = joinEntity;
		}
		public JoinType getJoin() {
			return joinType;
		}
		public QueryJoin join(JoinType joinType) {
			this.joinType = joinType;
			return this;
		}
		public String getOn() {
			return onFilter;
		}
		public QueryJoin on(String onFilter) {
			this.onFilter = onFilter;
			return this;
		}
		public String getAnd() {
			return andFilters;
		}
		public QueryJoin and(String andFilters) {
			this.andFilters = andFilters;
			return this;
		}
		public String toString() {
			// ON or AND strings that were never set show up as the text null.
			return joinType + " " + joinEntity + " ON " + onFilter + " AND " + andFilters; 
		}
	}
	private List<QueryJoin> joinQueryList = new ArrayList<>();
	private String selectFields;
	private String orderBys;
	/**
	 * Stays -1 until top is called.
	 */
	private int top = -1;
	private QFilter[] filters;
	public QueryJoinParameter(String mainEntity) {
		this.mainEntity = mainEntity;
	}
	public String getMainEntity() {
		return mainEntity;
	}
	public List<QueryJoin> getJoinQueryList() {
		// Returns the live list rather than a copy, so any change made through it alters this
		// parameter.
		return joinQueryList;
	}
	public void addJoinQuery(QueryJoin joinQuery) {
		this.joinQueryList.add(joinQuery);
	}
	public String getSelect() {
		return selectFields;
	}
	public QueryJoinParameter select(String selectFields) {
		this.selectFields = selectFields;
		return this;
	}
	public String getOrderBy() {
		return orderBys;
	}
	public QueryJoinParameter orderBy(String orderBys) {
		this.orderBys = orderBys;
		return this;
	}
	public int getTop() {
		return top;
	}
	public QueryJoinParameter top(int top) {
		this.top = top;
		return this;
	}
	public QFilter[] getFilter() {
		return filters;
	}
	public QueryJoinParameter filter(QFilter[] filters) {
		this.filters = filters;
		return this;
	}
	public String toString() {
		// Appends the ArrayList's bracketed text to the main entity name, so A with joins B and C
		// prints as A followed by [ ... , ... ].
		return mainEntity + joinQueryList;
	}
}
