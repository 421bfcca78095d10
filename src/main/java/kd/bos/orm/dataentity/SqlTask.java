/*
 * Builds one parameterized SQL statement for a database route and runs it as an update. Callers
 * append text through getSqlBuilder and values through addParamter, in the order the statement
 * expects them. execute adds an ORM marker comment in front of the text and returns the count from
 * DB.update.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;

class SqlTask implements IDatabaseTask {
	private DBRoute dbRoute;
	private List<SqlParameter> parameters = new ArrayList<>();

	public final List<SqlParameter> getParameters() {
		return parameters;
	}

	public SqlTask(DBRoute dbRoute, int level) {
		this.dbRoute = dbRoute;
		this.level = level;
	}

	public DBRoute getDBRoute() {
		return dbRoute;
	}

	public final String getSQL() {
		return sqlBuilder.toString();
	}

	public StringBuilder getSqlBuilder() {
		return sqlBuilder;
	}

	public void addParamter(String name, int dbType, Object value) {
		parameters.add(new SqlParameter(name, dbType, value));
	}

	private StringBuilder sqlBuilder = new StringBuilder(512);

	private int level;

	@Override
	public int execute() {
		// Parameters are passed in the order they were added, so that order must match the
		// placeholders in the built SQL.
		return DB.update(dbRoute, "/*ORM*/ " + this.getSQL(),
				parameters.toArray(new SqlParameter[parameters.size()]));
	}

	@Override
	public int getLevel() {
		return level;
	}
}
