/*
 * A hook for taking a connection from a pool; by default it ignores the wrapper and asks the pool
 * directly.
 */
package kd.bos.db.datasource.x;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public interface GetConnectionHandler {

	default Connection getConnection(DataSource ds, XDataSource xds) throws SQLException {
		return ds.getConnection();
	}
}
