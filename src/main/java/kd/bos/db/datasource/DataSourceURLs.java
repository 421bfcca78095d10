/*
 * Builds ksql-prefixed JDBC URLs from database type, host, port and database name, choosing the
 * driver class per type. MySQL URLs go through optimizeMySqlURL to get a fixed query string, and
 * any type without a case is logged and rejected with an exception.
 */
package kd.bos.db.datasource;

import kd.bos.db.DBType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DataSourceURLs {
	private static Log logger = LogFactory.getLog(DataSourceURLs.class);
	
	public static String genURL(DBType dbType, String ip, int port, String db) {
		switch (dbType) {
		case Oracle:
			return "jdbc:ksql:oracle.jdbc.driver.OracleDriver:dbtype=oracle10:jdbc:oracle:thin:@" + ip + ":" + port + ":" + db;
		case MySQL:
			// datasource.mariadb defaults to true. Any other value except "true" (any case)
			// selects the MySQL Connector/J driver.
			boolean mairaDB = Boolean.valueOf(System.getProperty("datasource.mariadb", "true"));
			
			String url;
			if (mairaDB) {
				url = "jdbc:ksql:org.mariadb.jdbc.Driver:dbtype=mysql:jdbc:mariadb://" + ip + ":" + port + "/" + db;
			} else {
				url = "jdbc:ksql:com.mysql.cj.jdbc.Driver:dbtype=mysql:jdbc:mysql://" + ip + ":" + port + "/" + db;
			}
			return optimizeMySqlURL(url);
		case PostgreSQL:
			return "jdbc:ksql:org.postgresql.Driver:dbtype=postgresql:jdbc:postgresql://" + ip + ":" + port + "/" + db;
		case DM:
			return "jdbc:ksql:dm.jdbc.driver.DmDriver:dbtype=dm:jdbc:dm://" + ip + ":" + port + "/" + db;
		default:
			String msg = "[数据中心实例]不支持的数据库类型：" + dbType + ", ip=" + ip + ", port=" + port + ", db=" + db;
			logger.error(msg);
			throw new RuntimeException(msg);
		}
	}

	private static String optimizeMySqlURL(String url) {
		// genURL never puts a '?' in the URL, so "?" is used, e.g. ".../db" becomes
		// ".../db?serverTimezone=...".
		String link = (url.indexOf('?') == -1) ? "?" : "&";
		String common =
				link +
						"serverTimezone=Asia/Shanghai" +
						"&zeroDateTimeBehavior=round" +
						"&useUnicode=true" +
						"&characterEncoding=UTF-8" +
						"&net_write_timeout=600" +
						"&rewriteBatchedStatements=true";

		String fetch = "&useCursorFetch=true&useServerPrepStmts=true&cachePrepStmts=true&prepStmtCacheSize=1024&prepStmtCacheSqlLimit=4096";
		String batch = "&useServerPrepStmts=false&useCompression=true";
		// 使用fetch类参数
		return url + common + fetch;
	}
}
