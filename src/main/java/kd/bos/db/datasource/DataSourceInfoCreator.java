/*
 * Builds pooled DataSourceInfo objects for DBCP, Druid or Hikari, chosen by DataSourceType, with
 * Hikari as the fallback. For DBCP and Druid the properties are layered: pool sizes from DBConfig,
 * then the shared defaults, then the config's own properties, and finally putConstants. Each pool
 * is created under the config's sharing id. Each returned object shuts its pool once its sharing
 * count drops to zero, and Druid also detaches its stat listener at that point.
 */
package kd.bos.db.datasource;

import com.alibaba.druid.filter.stat.StatFilterContext;
import com.alibaba.druid.pool.DruidDataSource;

import java.util.Properties;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.db.DBType;
import kd.bos.db.datasource.x.XDataSource;
import kd.bos.db.datasource.x.XDataSourceFactory;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.instrument.druid.DruidStatFilterContextListener;

class DataSourceInfoCreator {
	
	static DataSourceInfo createDataSource(DBConfig dbInfo, Properties defaultProps, DataSourceType type) {
		try (TraceSpan ts = Tracer.create("datasource", "createDataSource");
			Auditable audit = Audit.audit("datasource", new Object[]{"createDataSource", dbInfo.getRouteKey()})){
			ts.addTag("routeKey", dbInfo.getRouteKey());
			// Keeps maxActive and maxTotal equal so either naming works, and maxActive wins when
			// both are present. This writes into the caller's defaultProps object itself.
			if (defaultProps != null) {
				if (defaultProps.containsKey("maxActive")) {
					defaultProps.put("maxTotal", defaultProps.get("maxActive"));
				} else if (defaultProps.containsKey("maxTotal")) {
					defaultProps.put("maxActive", defaultProps.get("maxTotal"));
				}
			}
			switch (type) {
				case dbcp:
					return createDBCPDataSource(dbInfo, defaultProps);
				case druid:
					return createDruidDataSource(dbInfo, defaultProps);
				default:
					return createHikariDataSource(dbInfo, defaultProps);
			}
		}
	}
	
	// hikariPool------------------------------------------------------
	private static DataSourceInfo createHikariDataSource(DBConfig dbInfo, Properties defaultProps) {
		try {
			// A private copy of the defaults is made for the Hikari factory, which also receives
			// dbInfo itself.
			Properties props = new Properties();
			if (defaultProps != null) {
				props.putAll(defaultProps);
			}
			XDataSource ds = XDataSourceFactory.hikariDataSource(dbInfo.getSharingId(), dbInfo, props);
			ds.setDBConfig(dbInfo);
			// Anonymous subclass: close first decrements the sharing count and shuts the pool only
			// when no holder remains.
			return new DataSourceInfo(ds, dbInfo) {
				public void close() throws Exception {
					super.close();
					if (noSharing()) {
						ds.close();
					}
				}
			};
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.dataSource, new Object[]{e.getMessage()});
		}
	}
	
	//dbcp------------------------------------------------------
	private static DataSourceInfo createDBCPDataSource(DBConfig dbInfo, Properties defaultProps) {
		try {
			Properties props = new Properties();
			props.setProperty("initialSize", String.valueOf(dbInfo.poolInitialSize));
			props.setProperty("minIdle", String.valueOf(dbInfo.poolMinIdle));
			props.setProperty("maxIdle", String.valueOf(dbInfo.poolMaxIdle));
			props.setProperty("maxTotal", String.valueOf(dbInfo.poolMaxActive));
			props.setProperty("maxWaitMillis", String.valueOf(dbInfo.poolMaxWait));
			// Abandoned connections are reclaimed both when a connection is borrowed and during
			// maintenance runs.
			props.setProperty("removeAbandonedOnBorrow", "true");
			props.setProperty("removeAbandonedOnMaintenance", "true");
			if (defaultProps != null) {
				props.putAll(defaultProps);
			}
			// 共享层面（不只相同租户系统）+默认参数+dbcof专属参数
			props.putAll(dbInfo.getDefaultProperties());
			// Applied after every layer, so URL, credentials, autocommit and validation settings
			// cannot be overridden.
			putConstants(dbInfo, props);
			// Connections are returned without an implicit rollback and without re-enabling
			// autocommit, so defaultAutoCommit false stays in effect.
			props.setProperty("rollbackOnReturn", "false");
			props.setProperty("enableAutocommitOnReturn","false");
			XDataSource ds = XDataSourceFactory.dbcpDataSource(dbInfo.getSharingId(), props);
			ds.setDBConfig(dbInfo);
			return new DataSourceInfo(ds, dbInfo) {
				public void close() throws Exception {
					super.close();
					if (noSharing()) {
						ds.close();
					}
				}
			};
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.dataSource, new Object[]{e.getMessage()});
		}
	}
	
	// druid ------------------------------------------------------
	private static DataSourceInfo createDruidDataSource(DBConfig dbInfo, Properties defaultProps) {
		try {
			Properties props = new Properties();
			props.setProperty("initialSize", String.valueOf(dbInfo.poolInitialSize));
			props.setProperty("minIdle", String.valueOf(dbInfo.poolMinIdle));
			props.setProperty("maxIdle", String.valueOf(dbInfo.poolMaxIdle));
			props.setProperty("maxActive", String.valueOf(dbInfo.poolMaxActive));
			props.setProperty("maxWait", String.valueOf(dbInfo.poolMaxWait));
			if (defaultProps != null) {
				props.putAll(defaultProps);
			}
			// 下面的参数不允许个性化。
			props.putAll(dbInfo.getDefaultProperties());
			putConstants(dbInfo, props);
			XDataSource ds = XDataSourceFactory.druidDataSource(dbInfo.getSharingId(), props);
			ds.setDBConfig(dbInfo);
			((DruidDataSource)ds.getDataSource()).addFilters("stat");
			DruidStatFilterContextListener statListener = new DruidStatFilterContextListener();
			StatFilterContext.getInstance().addContextListener(statListener);
			return new DataSourceInfo(ds, dbInfo) {
				public void close() throws Exception {
					super.close();
					if (noSharing()) {
						ds.close();
						StatFilterContext.getInstance().removeContextListener(statListener);
					}
				}
			};
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.dataSource, new Object[]{e.getMessage()});
		}
	}
	
	private static void putConstants(DBConfig dbInfo, Properties props) {
		// driverClassName is the only constant a property layer may supply; without one, the
		// config's driver is used.
		if (props.getProperty("driverClassName") == null) {
			props.setProperty("driverClassName", dbInfo.driver);
		}
		props.setProperty("url", dbInfo.url);
		props.setProperty("username", dbInfo.user);
		props.setProperty("password", dbInfo.password);
		// 不采用自动提交。
		props.setProperty("defaultAutoCommit", "false");
		// Oracle and DM get SELECT 1 FROM DUAL, and every other type gets SELECT 1.
		String validationQuery = "SELECT 1";
		if (dbInfo.dbType == DBType.Oracle || dbInfo.dbType == DBType.DM) {
			validationQuery += " FROM DUAL";
		}
		props.setProperty("validationQuery", validationQuery);
		// Connections are checked with the validation query both when borrowed and while idle.
		props.setProperty("testOnBorrow", "true");
		props.setProperty("testWhileIdle", "true");
		props.setProperty("timeBetweenEvictionRunsMillis", "600000"); //10分钟
		props.setProperty("timeBetweenConnectErrorMillis", "180000"); //3分钟
	}
}
