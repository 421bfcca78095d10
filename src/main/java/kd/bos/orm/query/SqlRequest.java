package kd.bos.orm.query;

import java.util.Arrays;

import kd.bos.db.DBRoute;

/**
 * One SQL a query sends: the SQL, its parameters, the route it runs on and, for an entry query,
 * the parent foreign key it joins on.
 */
public class SqlRequest {
	private String sql;
	private Object[] params;
	private DBRoute dbRoute;
	private String parentFK;

	public SqlRequest(String sql, Object[] params, DBRoute dbRoute, String parentFK) {
		this.sql = sql;
		this.params = params;
		this.dbRoute = dbRoute;
		this.parentFK = parentFK;
	}

	public String getSql() {
		return sql;
	}

	public Object[] getParams() {
		return params;
	}

	public DBRoute getDbRoute() {
		return dbRoute;
	}

	public String getParentFK() {
		return parentFK;
	}

	@Override
	public String toString() {
		return "[" + DBRoute.getRouteKey(dbRoute) + "] " + sql + (params == null || params.length == 0 ? "" : " " + Arrays.toString(params));
	}
}
