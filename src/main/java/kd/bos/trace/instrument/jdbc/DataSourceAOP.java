/*
 * Wraps a DataSource so that every connection obtained through either getConnection overload is
 * returned inside a ConnectionAOP around the underlying connection.
 */
package kd.bos.trace.instrument.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import kd.bos.util.jdbcproxy.DataSourceProxy;

public class DataSourceAOP extends DataSourceProxy {

	public DataSourceAOP(DataSource dataSource) {
		super(dataSource);
	}

	@Override
	public Connection getConnection() throws SQLException {
		return new ConnectionAOP(super.getConnection());
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		return new ConnectionAOP(super.getConnection(username, password));
	}

}
