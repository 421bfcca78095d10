/*
 * Puts a connection pool behind the DataSource interface and adds what subclasses must supply for
 * one pool kind: credentials, URL, shutdown and a pool status snapshot. Plain getConnection calls
 * go through a connection handler that receives both the pool and this wrapper; every other
 * DataSource method passes straight to the pool. The DBConfig is attached separately through
 * setDBConfig and stays null until then.
 */
package kd.bos.db.datasource.x;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.RetryGetConnectionHandler;

/**
 * A pool (Hikari, DBCP or Druid) behind one DataSource face. Connections are taken through a
 * RetryGetConnectionHandler, which reloads the DBConfig when the database rejects the sign-in.
 */
public abstract class XDataSource implements DataSource, AutoCloseable {

	private DataSource ds;
	private DBConfig dbConfig;
	/**
	 * Each wrapper gets its own handler instance.
	 */
	private GetConnectionHandler getConnectionHandler = new RetryGetConnectionHandler();

	public XDataSource(DataSource ds) {
		this.ds = ds;
	}

	public DataSource getDataSource() {
		return ds;
	}

	public DBConfig getDBConfig() {
		return dbConfig;
	}

	public void setDBConfig(DBConfig dbConfig) {
		this.dbConfig = dbConfig;
	}

	public abstract XPoolStatus getPoolStatus();

	@Override
	public abstract void close() throws Exception;

	public abstract String getUsername();

	public abstract void setUsername(String username);

	public abstract String getPassword();

	public abstract void setPassword(String password);

	public abstract void clearUsernameAndPassword();

	public abstract String getUrl();

	public abstract void setUrl(String url);

	@Override
	public Connection getConnection() throws SQLException {
		// Passes this wrapper along with the pool, so the handler can reach the config and the
		// credential setters.
		return getConnectionHandler.getConnection(ds, this);
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		// Explicit credentials go straight to the pool and skip the handler, so no retry happens
		// on this path.
		return ds.getConnection(username, password);
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return ds.getLogWriter();
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		ds.setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		ds.setLoginTimeout(seconds);
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return ds.getLoginTimeout();
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return ds.getParentLogger();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// A request for the pool's own type returns the pool itself before asking the pool to
		// unwrap.
		if (iface.isInstance(ds)) {
			return iface.cast(ds);
		}
		return ds.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// True for the pool's own type or anything the pool reports wrapping.
		return iface.isInstance(ds) || ds.isWrapperFor(iface);
	}

	@Override
	public String toString() {
		// Calls the subclass's getUrl, so the text shows the pool's current URL.
		return getClass().getSimpleName() + "(" + getUrl() + ")";
	}
}
