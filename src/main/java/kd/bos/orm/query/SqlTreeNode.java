/*
 * Builds a two-level tree of SQL requests from an array of single queries: the first query's SQL
 * becomes the root and every later query's SQL becomes a direct child of it. toString prints the
 * root followed by each child, indented two spaces per level.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.multi.SingleQuery;

/**
 * The SQL of a multi query: the main query's SQL with the entry queries' SQL below it.
 */
public class SqlTreeNode {
	private SqlRequest sql;
	private List<SqlTreeNode> children = new ArrayList<SqlTreeNode>();

	private SqlTreeNode(SqlRequest sql) {
		this.sql = sql;
	}

	/**
	 * The array must have at least one element, since queries[0] is read unconditionally; one
	 * query gives a root with no children.
	 */
	public static SqlTreeNode create(SingleQuery[] queries) {
		SqlTreeNode root = new SqlTreeNode(queries[0].getQuerySql());
		for (int i = 1; i < queries.length; i++) {
			root.children.add(new SqlTreeNode(queries[i].getQuerySql()));
		}
		return root;
	}

	public SqlRequest getSql() {
		return sql;
	}

	public List<SqlTreeNode> getChildren() {
		return children;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(sql.toString());
		for (SqlTreeNode child : children) {
			// Indenting the newlines inside the child's own text keeps a multi-line child aligned,
			// so a child "A\nB" appends "\n  A\n  B".
			sb.append("\n  ").append(child.toString().replace("\n", "\n  "));
		}
		return sb.toString();
	}
}
