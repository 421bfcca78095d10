/*
 * Builds SQL for one table from its name and column list and runs it through DB on the database
 * the route names; subclasses turn a row object into column values and back, in column order.
 */
package kd.bos.dtx.dao;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 按路由存取一张以首列为主键的记录表。 Table names are upper case: DB.exitsTable looks a table up by its upper-case
 * name, and MySQL table names are case-sensitive.
 */
public abstract class DTXDao<T> {

	private String tableName;

	private String[] columns;

	protected DTXDao(String tableName, String... columns) {
		this.tableName = tableName;
		this.columns = columns;
	}

	public String getTableName() {
		return tableName;
	}

	public void createTable(String route) {
		StringBuilder sql = new StringBuilder("CREATE TABLE ").append(tableName).append(" (");
		for (String column : columns) {
			// Every column becomes a non-null VARCHAR(64) defaulting to a space.
			sql.append(column).append(" VARCHAR(64) DEFAULT ' ' NOT NULL, ");
		}
		// The first column is the primary key and the id that get and delete match on.
		sql.append("PRIMARY KEY (").append(columns[0]).append("))");
		DB.execute(DBRoute.of(route), sql.toString());
	}

	public void insert(T t, String route) {
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(tableName).append(" (")
				.append(String.join(", ", columns)).append(") VALUES (?");
		// One placeholder per column: three columns give (?, ?, ?).
		for (int i = 1; i < columns.length; i++) {
			sql.append(", ?");
		}
		sql.append(')');
		DB.update(DBRoute.of(route), sql.toString(), toRow(t));
	}

	public T get(String id, String route) {
		String sql = "SELECT " + String.join(", ", columns) + " FROM " + tableName + " WHERE " + columns[0] + " = ?";
		// Only the first row is read; no match gives null.
		return DB.query(DBRoute.of(route), sql, new Object[] { id }, rs -> rs.next() ? fromRow(rs) : null);
	}

	public void delete(String id, String route) {
		DB.update(DBRoute.of(route), "DELETE FROM " + tableName + " WHERE " + columns[0] + " = ?", new Object[] { id });
	}

	protected abstract Object[] toRow(T t);

	protected abstract T fromRow(ResultSet rs) throws SQLException;

}
