/*
 * Wraps DataSource.getConnection so that an authentication failure (SQLState 28000) reloads the
 * config from the data center and switches the XDataSource to another URL that can share the same
 * config. The AtomicBoolean retrying marks that one thread is reloading; other callers wait on
 * lock until it ends, and the finally block clears the flag and wakes them. triedUrls keeps one
 * call from switching back to a URL it already tried, so the loop ends once no new candidate is
 * left.
 */
package kd.bos.db.datasource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

import kd.bos.db.datasource.x.GetConnectionHandler;
import kd.bos.db.datasource.x.XDataSource;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class RetryGetConnectionHandler implements GetConnectionHandler {
	private static final Log log = LogFactory.getLog("DB");
	private AtomicBoolean retrying = new AtomicBoolean(false);
	private Object lock = new Object();
	
	@Override
	public Connection getConnection(DataSource ds, XDataSource xds) throws SQLException {
	     // Kept across loop rounds for this one call only.
	     Set<String> triedUrls = new HashSet<>();
	     while (true) {
		boolean reloading = false;
		// Callers block here while any thread is reloading, then try again with whatever URL the
		// reload set.
		if (retrying.get()) {
			synchronized (lock) {
				try {
					while (retrying.get()) {
						lock.wait();
					}
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
		
		try {
			return ds.getConnection();
		} catch (SQLException e) {
			log.warn("getConnection failed: " + e.getMessage(), e);
			
			String sqlState = null;
			SQLException cur = e;

			// Walks the chain of SQLException causes until one carries a SQLState, stopping at a
			// self-cause or a non-SQL cause.
			while (true) {
				sqlState = cur.getSQLState();
				if (sqlState == null && cur != cur.getCause() && cur.getCause() != null
						&& (cur.getCause() instanceof SQLException)) {
					cur = (SQLException) cur.getCause();
				} else {
					break;
				}
			}
			
			// 28000：认证失败，尝试重新加载数据库配置
			if ("28000".equals(sqlState)) {
				synchronized (retrying) {
					// Another thread already owns the reload, so this one loops back and waits at
					// the top.
					if (retrying.get()) {
					     continue;
					}
					
					retrying.set(true);
					reloading = true;
				}
				
				DBConfig oldConf = xds.getDBConfig();
				triedUrls.add(oldConf.url);
				log.warn("reloading dbconfig for: " + oldConf.getSharingId());
				
				DBConfig newConf = null; 
				List<DBConfig> confs = DBConfig.loadFromDataCenter(oldConf.tenantId, oldConf.getRouteKey(), oldConf.accountId, false, false);
				log.warn("all dbconfig=" + confs.size());
				
				// A candidate must match read-only mode, be shareable with the old config, and
				// differ from both the current URL and every URL tried in this call.
				for (DBConfig conf : confs) {
					if (oldConf.isReadOnly() == conf.isReadOnly()
							&& oldConf.canSharing(conf)
							&& !oldConf.url.equals(conf.url)
							&& !triedUrls.contains(conf.url)) {
						newConf = conf;
						break;
					}
				}
				
				if (newConf != null) {
					log.warn("found and set new dbconfig:" + newConf.url + ", the old is " + oldConf.url);
					// Changes the shared XDataSource in place, so later callers also use the new
					// URL.
					xds.setUrl(newConf.url);
					xds.setDBConfig(newConf);
					
					continue;
				} else {
					log.error("retry getConnection failed, not found any changed dbconfig", e);
				}
			}
			
			// Other SQL errors, and an authentication failure with no new candidate, are rethrown
			// unchanged.
			throw e;
		} finally {
			// Also runs on continue, so waiting threads are woken after every reload.
			if (reloading) {
				retrying.set(false);
				
				synchronized (lock) {
					lock.notifyAll();
				}
			}
		}
	    }
	}

}
