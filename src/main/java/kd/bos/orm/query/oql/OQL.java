/*
 * Builds an OQL query string from clause fragments kept in separate buffers, and collects the
 * positional parameters for its WHERE and HAVING parts. Each clause has a replacing method that
 * clears its buffer and then calls the matching append method, so text and params can be built up
 * over several calls. getOql assembles the clauses in a fixed order, and getParams returns HAVING
 * params first, then WHERE params.
 */
package kd.bos.orm.query.oql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OQL {
	/**
	 * A value of -1 means no TOP; any value of 0 or more is emitted, so top(0) gives "SELECT TOP
	 * 0".
	 */
	private int top = -1;
	private boolean distinct = false;
	private StringBuilder select = new StringBuilder();
	private String entityName;
	private StringBuilder where = new StringBuilder();
	private StringBuilder groupBy = new StringBuilder();
	private StringBuilder having = new StringBuilder();
	private StringBuilder orderBy = new StringBuilder();
	/**
	 * Values appended here are cleared by having() along with the clause text.
	 */
	private List<Object> havingParams = new ArrayList<Object>();
	/**
	 * Values appended here are cleared by where() along with the clause text.
	 */
	private List<Object> whereParams = new ArrayList<Object>();
	
	public static OQL from(String entityName) {
		OQL oql = new OQL();
		oql.entityName = entityName;
		return oql;
	}
	
	public OQL setFrom(String entityName) {
		this.entityName = entityName;
		return this;
	}
	
	public OQL top(int top) {
		this.top = top;
		return this;
	}
	
	public OQL distinct() {
		this.distinct = true;
		return this;
	}
	
	/**
	 * Replaces the field list; a null argument leaves it empty, so the query is emitted with no
	 * field list.
	 */
	public OQL select(String fields) {
		select.setLength(0);
		return appendSelect(fields);
	}
	
	public OQL appendSelect(String fields) {
		if (fields != null) {
			select.append(fields);
		}
		return this;
	}
	
	/**
	 * Replaces the filter text and its params.
	 */
	public OQL where(String filters, Object... params) {
		where.setLength(0);
		whereParams.clear();
		return appendWhere(filters,params);
	}
	
	public OQL appendWhere(String filters, Object... params) {
		if (filters != null) {
			where.append(filters);
		}
		// Parameters are only ever added, never deduplicated; a call with no varargs or a null
		// array adds nothing.
		if (params != null && params.length > 0) {
			whereParams.addAll(Arrays.asList(params));
		}
		return this;
	}
	
	public OQL groupBy(String groupBy) {
		this.groupBy.setLength(0);
		return appendGroupBy(groupBy);
	}
	
	public OQL appendGroupBy(String groupBy) {
		if (groupBy != null) {
			this.groupBy.append(groupBy);
		}
		return this;
	}
	
	public OQL having(String having, Object... params) {
		this.having.setLength(0);
		this.havingParams.clear();
		return appendHaving(having, params);
	}
	
	public OQL appendHaving(String having, Object... params) {
		if (having != null) {
			this.having.append(having);
		}
		if (params != null && params.length > 0) {
			this.havingParams.addAll(Arrays.asList(params));
		}
		return this;
	}
	
	public OQL orderBy(String orderBy) {
		this.orderBy.setLength(0);
		return appendOrderBy(orderBy);
	}
	
	public OQL appendOrderBy(String orderBy) {
		if (orderBy != null) {
			this.orderBy.append(orderBy);
		}
		return this;
	}
	
	public Object[] getParams() {
		// The list is presized to the total count, so no resizing happens while both lists are
		// copied in.
		List<Object> params = new ArrayList<Object>(havingParams.size() + whereParams.size());
		params.addAll(havingParams);
		params.addAll(whereParams);
		return params.toArray();
	}
	
	/**
	 * Example: from("T").top(10).select(" a, b ").where("a = ?", 1) yields "SELECT TOP 10 a,
	 * b\r\nFROM T\r\nWHERE a = ?".
	 */
	public String getOql() {
		StringBuilder sb = new StringBuilder(512);
		sb.append("SELECT");
		if (top >= 0) {
			sb.append(" TOP " + top);
		}
		if (distinct) {
			sb.append(" DISTINCT");
		}
		// Each clause is trimmed, and a clause holding only whitespace is dropped along with its
		// keyword.
		if (select.length() > 0 && select.toString().trim().length() > 0) {
			sb.append(' ').append(select.toString().trim());
		}
		// FROM is always written, one CRLF-separated line per clause.
		sb.append("\r\nFROM ");
		sb.append(this.entityName);
		if (where.length() > 0&& where.toString().trim().length() > 0) {
			sb.append("\r\nWHERE ");
			sb.append(where.toString().trim());
		}
		if (groupBy.length() > 0 && groupBy.toString().trim().length() > 0) {
			sb.append("\r\nGROUP BY ");
			sb.append(groupBy.toString().trim());
		}
		if (having.length() > 0 && having.toString().trim().length() > 0) {
			sb.append("\r\nHAVING ");
			sb.append(having.toString().trim());
		}
		if (orderBy.length() > 0 && orderBy.toString().trim().length() > 0) {
			sb.append("\r\nORDER BY ");
			sb.append(orderBy.toString().trim());
		}
		return sb.toString();
	}
	
	@Override
	public String toString() {
		return getOql();
	}

}
