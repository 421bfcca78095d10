/*
 * Holds one database connection configuration and builds lists of them from the data center
 * account for a tenant, route key and account id. findInDataCenter loads the Account through
 * loadAccount, keeps the instances whose route key matches, maps each numeric type code to a
 * DBType and builds the URL with DataSourceURLs. A sharing id made from the tenant, the URL
 * without parameters, the account id and, for Oracle and DM, the user decides whether two
 * configurations may use one pool. That id is computed lazily and cached, which is why copy clears
 * it. Fields are package-visible so the pool creators and DataSourceInfo.replace can read or
 * override them.
 */
package kd.bos.db.datasource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.config.client.ConfigurationFactory;
import kd.bos.db.DBType;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class DBConfig implements Cloneable {
    /**
     * System property name: when it is set to true, an instance with type code "0" on port 5236 is
     * treated as DM instead of Oracle.
     */
    public static final String oracle_5236_as_dm = "oracle_5236_as_dm";
	
    private static Log logger = LogFactory.getLog(DBConfig.class);
	private static final String MC_ServerURL = "mc.server.url";
	private static final String MCDBDriverKey = "mcdbdriver_ksql";
	private static final String MCDBUrlKey = "mcdburl_ksql";
	
	private String schema;
	private String ip;
	private int port;
	String driver;
	String url;
	String user;
	String password;
	DBType dbType;
	
	/**
	 * Pool sizing defaults. The DBCP and Druid creators write these first, so the default property
	 * layers applied after them can override them.
	 */
	int poolInitialSize = 1;
	int poolMaxIdle = 4;
	int poolMinIdle = 1;
	int poolMaxActive = 200;
	/**
	 * In milliseconds, since it is written to maxWaitMillis or maxWait (60000 is one minute).
	 */
	int poolMaxWait = 60000;
	
	String tenantId;
	private String routeKey;
	String accountId;
	boolean readOnly;
	int loadFactor = 0;
	
	/**
	 * Per-instance properties copied from the data center. The DBCP and Druid creators apply them
	 * after the shared defaults, so they win over both.
	 */
	Properties defaultProperties = new Properties();
	
	public String getSchema() {
		return schema;
	}
	public String getIp() {
		return ip;
	}
	public int getPort() {
		return port;
	}
	public String getDriver() {
		return driver;
	}
	public String getUrl() {
		return url;
	}
	public int getPoolMaxActive() {
		return poolMaxActive;
	}
	
	public int getPoolInitialSize() {
		return poolInitialSize;
	}
	public int getPoolMaxWait() {
		return poolMaxWait;
	}
	public int getPoolMaxIdle() {
		return poolMaxIdle;
	}
	public int getPoolMinIdle() {
		return poolMinIdle;
	}
	public String getTenantId() {
		return tenantId;
	}
	
	void setRouteKey(String routeKey) {
		// Trimmed and lower-cased so keys compare regardless of case or surrounding spaces; null
		// stays null.
		this.routeKey = routeKey==null? null: routeKey.trim().toLowerCase();
	}
	
	public String getRouteKey() {
		return routeKey;
	}
	
	public String getAccountId() {
		return accountId;
	}
	
	public boolean isReadOnly() {
		return readOnly;
	}
	
	public int getLoadFactor() {
		return loadFactor;
	}
	
	public String getUser() {
		return user;
	}
	
	public String getPassword() {
		return password;
	}
	
	public Properties getDefaultProperties() {
		return defaultProperties;
	}
	
	/**
	 * Set on the first getSharingId call and reused afterwards. url must be set before that call.
	 */
	private String sharingId = null;
	final public String getSharingId() {
		if (sharingId == null) {
			int p = url.indexOf('?');
			String urlId;
			if (p == -1) {
				urlId = url;
			} else {
				urlId = url.substring(0, p);
			}
			// 分享标识=租户id#URL(去参数)#accountId
			sharingId = (tenantId + '#' + urlId + '#' + accountId).toLowerCase();
			// Appending the user means two Oracle or DM configs on the same URL but with different
			// users get separate pools.
			if (dbType == DBType.Oracle || dbType == DBType.DM) {
				// oracle/达梦数据库与user相关，user改变也要建立新池
				sharingId += "#" + user.toLowerCase();
			}
		}
		return sharingId;
	}
	
	/**
	 * 能否与目标公用连接池
	 * @param conf 目标信息
	 * @return true可共用相同的连接池，false不可共用
	 */
	public boolean canSharing(DBConfig conf) {
		return getSharingId().equals(conf.getSharingId());
	}
	
	public DBType getDBType() {
		return dbType;
	}
	
	public String toString() {
		return url;
	}
	
	// 复制一份配置, 其分享标识按副本的URL重新计算
	DBConfig copy() {
		try {
			// Object.clone is shallow, so the copy shares defaultProperties with the original;
			// only the cached sharingId is reset so that a changed URL yields a new id.
			DBConfig conf = (DBConfig) super.clone();
			conf.sharingId = null;
			return conf;
		} catch (CloneNotSupportedException e) {
			// Cannot happen while the class implements Cloneable; it is wrapped so callers need
			// not declare it.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Rejects a blank tenant or account id up front, then delegates to findInDataCenter inside a
	 * trace span tagged with every argument.
	 */
	static List<DBConfig> loadFromDataCenter(String tenantId, String routeKey, String accountId, boolean ignoreWarning, boolean useCache) {
		if (tenantId == null || tenantId.trim().length() == 0) {
			throw new IllegalArgumentException("租户id不能为空。");
		}
		if (accountId == null || accountId.trim().length() == 0) {
			throw new IllegalArgumentException("accountId不能为空。");
		}
		// 暂时保留调用参数接口，目前没有启用缓存。
		useCache = false;
		try(TraceSpan ts = Tracer.create("datasource", "loadFromDataCenter")){
			ts.addTag("tenantId", tenantId);
			ts.addTag("routeKey", routeKey);
			ts.addTag("accountId", accountId);
			ts.addTag("ignoreWarning", String.valueOf(ignoreWarning));
			return findInDataCenter(tenantId, routeKey, accountId, ignoreWarning, useCache);
		}
	}
	
	private static Map<String, Account> accountCacheMap = new ConcurrentHashMap<>();
	
	/**
	 * Throws a logged RuntimeException when the returned account id differs from the requested
	 * one, so configs are built only from the requested account's instances.
	 */
	private static Account loadAccount(String tenantId, String accountId) {
		try(TraceSpan ts = Tracer.create("datasource", "loadAccount")){
			Account ac = AccountUtils.getCorrectAccount(accountId,tenantId);
			if (!accountId.equals(ac.getAccountId())) {
				// 查询的accountId与返回的不一致时，直接抛出异常。
				String msg = "AccountID不匹配：查询=" + accountId + "，返回=" + ac.getAccountId();
				logger.error(msg);
				throw new RuntimeException(msg);
			}
			return ac;
		}
	}
	
	/**
	 * 从数据中心查找DBConfig
	 * @param tenantId 租户id
	 * @param routeKey
	 * @param accountId
	 * @param ignoreWarning
	 * @param useCache 是否使用账套缓存
	 */
	private static List<DBConfig> findInDataCenter(String tenantId, String routeKey, String accountId, boolean ignoreWarning, boolean useCache) {
		String accountCacheKey = (tenantId + '#' + accountId).toLowerCase();
		Account ac;
		// Double-checked lookup: the second get inside the lock stops two threads that both missed
		// from loading the same account twice.
		if (useCache) {
			ac = accountCacheMap.get(accountCacheKey);
			if (ac == null) {
				synchronized (accountCacheMap) {
					ac = accountCacheMap.get(accountCacheKey);
					if (ac == null) {
						ac = loadAccount(tenantId, accountId);
						accountCacheMap.put(accountCacheKey, ac);
					}
				}
			}
		} else {
			// Without the cache the account is reloaded on every call, and the fresh result
			// replaces any stored entry.
			ac = loadAccount(tenantId, accountId);
			accountCacheMap.put(accountCacheKey, ac);
		}
		List<DBConfig> ret = new ArrayList<>();
		// Each instance's trimmed key is compared with routeKey lower-cased but not trimmed. A
		// null instance key counts as empty.
		String lrouteKey = routeKey.toLowerCase();
		for (DBInstance db : ac.getDBInstanceList()) {
			String curRouteKey = (db.getRouteKey() == null? "" : db.getRouteKey().trim());
			if (!lrouteKey.equals(curRouteKey.toLowerCase())) {
				continue;
			}
			DBConfig dbc = new DBConfig();
			// Read-only when the flag is "1" or when Boolean.valueOf reads it as true
			// (case-insensitive "true"); anything else, including null, means writable.
			dbc.readOnly = "1".equals(db.getReadOnly()) || Boolean.valueOf(db.getReadOnly());
			dbc.setRouteKey(curRouteKey);
			dbc.accountId = accountId;
			dbc.tenantId = tenantId;
			dbc.loadFactor = db.getLoadFactor();
			dbc.user = db.getDbuser();
			dbc.password = db.getDbpassword();
			dbc.schema = db.getDBInsatnce();
			dbc.ip = db.getDbip();
			// A non-numeric port makes parseInt throw, which aborts the whole list.
			dbc.port = Integer.parseInt(db.getDbport());
			// Every data center config gets this one driver class; only the generated URL differs
			// by database type.
			dbc.driver = "kd.bos.ksql.shell.Driver";
			// Codes are "0" Oracle, "1" PostgreSQL, "2" MySQL and "3" DM. Any other code is logged
			// and thrown, so one bad instance fails the whole load.
			switch (db.getDbtype()) {
				case "0" :
					dbc.dbType = DBType.Oracle;
					//数据中心为0时，兼容下达梦数据库
					if(dbc.port == 5236 && Boolean.getBoolean(oracle_5236_as_dm)){
						dbc.dbType = DBType.DM;
					}
					break;
				case "1" :
					dbc.dbType = DBType.PostgreSQL;
					break;
				case "2" :
					dbc.dbType = DBType.MySQL;
					break;
				case "3" :
					dbc.dbType = DBType.DM;
					break;
				default:
					String msg = "数据中心实例的数据库类型不正确："+db.getDbtype()+", tenantId="+tenantId + ", accountId=" + accountId + ", routeKey=" + routeKey;
					logger.error(msg);
					throw new RuntimeException(msg);
			}
			// Built only after dbType is final, because genURL takes it; the sharing id is later
			// derived from this URL.
			dbc.url = DataSourceURLs.genURL(dbc.dbType, dbc.ip, dbc.port, dbc.schema);
			ret.add(dbc);
			dbc.defaultProperties.putAll(db.getDefaultProperties());
		}
		return ret;
	}
	
	//从全局配置中读取mc数据库的驱动及加密的url
	private static DBConfig getMCDBInfo(){
		DBConfig dbInfo = new DBConfig();
		dbInfo.driver = ConfigurationFactory.getGlobalConfiguration().getProperty(MCDBDriverKey);
		String url = ConfigurationFactory.getGlobalConfiguration().getProperty(MCDBUrlKey);
		dbInfo.url = Encrypters.decode(url);
		return dbInfo;
	}
	/**
	 * Opens a plain JDBC connection outside any pool. Class.forName loads the configured driver
	 * first, and the caller owns the returned connection and must close it.
	 */
	public static Connection getMCConnection() throws Exception{
		DBConfig mcDBInfo = getMCDBInfo();
		Class.forName(mcDBInfo.driver);
		return DriverManager.getConnection(mcDBInfo.url);
	}
}
