/*
 * Passes each javax.sql.DataSource call straight to one wrapped data source and keeps no state of
 * its own. Connections, log writer and login timeout all belong to the wrapped source.
 */
package kd.bos.util.jdbcproxy;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;
import javax.sql.DataSource;

/**
 * DataSource that hands every call to the data source it wraps; subclasses override the calls
 * they watch.
 */
public abstract class DataSourceProxy implements DataSource {
	private final DataSource dataSource;

	public DataSourceProxy(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * The connection is not wrapped in a ConnectionProxy here. A subclass that wants watched
	 * connections must override both getConnection methods.
	 */
	@Override
	public Connection getConnection() throws SQLException {
		return dataSource.getConnection();
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		return dataSource.getConnection(username, password);
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return dataSource.getLogWriter();
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		dataSource.setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		dataSource.setLoginTimeout(seconds);
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return dataSource.getLoginTimeout();
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return dataSource.getParentLogger();
	}

	/**
	 * The proxy is checked before the wrapped source, so asking for DataSource.class yields this
	 * proxy.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return iface.isInstance(this) ? iface.cast(this) : dataSource.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this) || dataSource.isWrapperFor(iface);
	}
}
