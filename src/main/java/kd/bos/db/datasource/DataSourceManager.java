/*
 * Keeps one cached DataSourceInfoGroup per tenant, route key and account in groupMap, building
 * each group lazily from data-center configs and reusing an already pooled DataSourceInfo whenever
 * another group can share it for the same config. The constructor reads the pool type and default
 * pool properties from the datasource.config system property. It also registers a tenant listener
 * that prebuilds or destroys groups as accounts come and go. getOrCreateGroup falls back to the
 * main (other) route's group when a route has no config, and lends that group's writable source to
 * a route group that has none. The status methods walk groupMap and count each shared XDataSource
 * only once.
 */
package kd.bos.db.datasource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBRoute;
import kd.bos.db.datasource.x.XDataSource;
import kd.bos.db.datasource.x.XPoolStatus;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.tenant.listener.TenantListener;
import kd.bos.tenant.listener.TenantListenerInfo;
import kd.bos.tenant.listener.TenantListenerManager;

class DataSourceManager {
	private static Log logger = LogFactory.getLog(DataSourceManager.class);
	
	private Properties defaultProps;
	private DataSourceType dataSourceType;
	/**
	 * Keys look like "tenant#routekey#account". Several keys can point at the same group object
	 * (fallback aliases), and different groups can hold the same DataSourceInfo.
	 */
	private Map<String, DataSourceInfoGroup> groupMap = new ConcurrentHashMap<String, DataSourceInfoGroup>();
	
	DataSourceManager() {
		// 数据库连接池用多少，默认Hikari
		this.dataSourceType = DataSourceType.hikari;

		// 获取数据源配置
		String defaultProperties = System.getProperty("datasource.config");
		// 数据源配置
		if (defaultProperties != null) {
			// If load fails, defaultProps stays as an empty or partly filled Properties, not null.
			// If valueOf fails because datasource.type names no constant (the lookup is
			// case-sensitive, unlike DataSourceType.from), the type stays hikari and the
			// datasource.type entry is kept.
			this.defaultProps = new Properties();
			try {
				defaultProps.load(new StringReader(defaultProperties));
				this.dataSourceType = DataSourceType.valueOf(defaultProps.getProperty("datasource.type", DataSourceType.hikari.name()));
				if (dataSourceType == DataSourceType.hikari) {
					defaultProps.remove("datasource.type");
				}
			} catch (Exception e) {
				logger.error("Load datasource.config failed: " + defaultProperties, e);
			}
		}
		
		// Both callbacks act only when the mc.type system property equals ZK, ignoring case. Any
		// exception is logged and never reaches the listener manager.
		TenantListenerManager.addTenantListener(
		    new TenantListener() {
					@Override
					public void onTenantAccountsAdded(TenantListenerInfo tenantListenerInfo) {
						try {
							String typeString = System.getProperty("mc.type");
							if ("ZK".equalsIgnoreCase(typeString)) {
								accountsGetGroup(tenantListenerInfo);
							}
						} catch (Exception e) {
							logger.error("TenantListener onTenantAccountsAdded failed: " + e);
						}
					}

					@Override
					public void onTenantAccountsRemoved(TenantListenerInfo tenantListenerInfo) {
						try {
							String typeString = System.getProperty("mc.type");
							if ("ZK".equalsIgnoreCase(typeString)) {
								accountsDestoryGroup(tenantListenerInfo);
							}
						} catch (Exception e) {
							logger.error("TenantListener onTenantAccountsRemoved failed: " + e);
						}
					}
		    }
		);
	}
	
	Properties getDataSourceConfig() {
		return defaultProps;
	}
	
	DataSourceType getDataSourceType() {
		return dataSourceType;
	}

	/**
	 * 返回所服务数据源的routeKey
	 */
	String getSharedRouteKey(String tenantId, String routeKey, String accountId) {
		// Goes through getGroup, so asking for a route key can create the group, or throw when
		// nothing is configured.
		return getGroup(tenantId, routeKey, accountId).serve(false).getRouteKey();
	}
	
	/**
	 * Removes just this key; any other key aliasing the same group object stays in groupMap.
	 * Exceptions from close are swallowed.
	 */
	synchronized void destoryGroup(String routeKey) {
		try {
			DataSourceInfoGroup dsi = groupMap.remove(routeKey);
			if (dsi instanceof AutoCloseable) {
				dsi.close();
			}
		} catch (Exception e) {
		}
	}
	
	DataSourceInfoGroup getGroup(String tenantId, String routeKey, String accountId) {
		return getOrCreateGroup(tenantId, routeKey, accountId);
	}
	
	private DataSourceInfoGroup getOrCreateGroup(String tenantId, String routeKey, String accountId) {
		// A null or blank route key is treated as the main (other) route.
		if (routeKey == null || routeKey.trim().length() == 0) {
			routeKey = DBRoute.other.getRouteKey();
		}

		String key = createKey(tenantId, routeKey, accountId);
		DataSourceInfoGroup ds = groupMap.get(key);
		if (ds == null) {
			// 同步锁，保证没有重复添加（不出现重复创建后，两个ds同步到一个key的情况）
			String lock = ("__datasource1__" + key).intern();
			synchronized (lock) {
				ds = groupMap.get(key);
				if (ds == null) {
					boolean otherDS = routeKey.equals(DBRoute.other.getRouteKey());
					// ignoreWarning is true for every route except the main one.
					ds = createGroup(tenantId, routeKey, accountId, !otherDS);
					if (ds == null) {
						if (otherDS) {
							String msg = "数据中心未配置数据源： tenantId=" + tenantId + ", accountId=" + accountId + ", routeKey=" + routeKey + '.';
							logger.error(msg);
							throw new RuntimeException(msg);
						} else {
							// The route has no config of its own, so its key is aliased to the
							// main group. The main group is created and cached first if it is
							// missing; if the main route has no config either, this throws.
							String mainKey = createKey(tenantId, DBRoute.other.getRouteKey(), accountId);
							ds = groupMap.get(mainKey);
							if (ds == null) {
								ds = createGroup(tenantId, DBRoute.other.getRouteKey(), accountId, false);
								if (ds == null) {
									String msg = "数据中心未配置数据源： tenantId=" + tenantId + ", accountId=" + accountId + ", routeKey=" + routeKey + "或空.";
									logger.error(msg);
									throw new RuntimeException(msg);
								}
								groupMap.put(mainKey, ds);
							}

							// 设置为下分库的Key
							groupMap.put(key, ds);
						}
					} else {
						groupMap.put(key, ds);
						// A route group with only read sources borrows the main group's writable
						// source. The recursive call locks a different interned key, and the
						// borrowed source's sharing count is raised so the two groups hold it
						// jointly.
						if (!ds.hasWriteDataSource() && !otherDS) {
							// 此时没有写数据源，从主库补一个可写数据源
							DataSourceInfoGroup mainG = getOrCreateGroup(tenantId, DBRoute.other.getRouteKey(), accountId);
							if (mainG != null && mainG.hasWriteDataSource()) {
								DataSourceInfo mainRW = mainG.serve(false);
								if (mainRW != null) {
									ds.add(mainRW);
									mainRW.increaseSharingCount();
								}
							}
						}
					}
				}
			}
		}

		return ds;
	}
	
	/**
	 * 
	 * @param tenantId
	 * @param routeKey
	 * @param accountId
	 * @param ignoreWarning
	 *           在url为2个时，页面可以按可读写和只读分别返回两个DS，不用警告
	 * @return
	 */
	private DataSourceInfoGroup createGroup(String tenantId, String routeKey, String accountId, boolean ignoreWarning) {
		// An empty config list returns null, which tells getOrCreateGroup to fall back to the main
		// route or to throw.
		List<DBConfig> confs = DBConfig.loadFromDataCenter(tenantId, routeKey, accountId, ignoreWarning, true);
		if (confs.isEmpty()) {
			return null;
		}

		// The "@" route placeholder makes one lock that covers every route of the same tenant and
		// account.
		String lock = ("__datasource2__" + createKey(tenantId, "@", accountId)).intern();

		synchronized (lock) {
			List<DataSourceInfo> dss = new ArrayList<DataSourceInfo>(confs.size());
			for (DBConfig dbInfo : confs) {
				// 优先复用已有的可共享数据源
				boolean findShared = false;
				// The first group able to share a DataSourceInfo for this config wins, and its
				// sharing count goes up. Only when no group matches is a new pool built with
				// defaultProps and dataSourceType.
				for (DataSourceInfoGroup dsi : groupMap.values()) {
					DataSourceInfo ds = dsi.findForSharing(dbInfo);
					if (ds != null) {
						dss.add(ds);
						ds.increaseSharingCount();
						findShared = true;
						break;
					}
				}

				if (!findShared) {
					dss.add(DataSourceInfoCreator.createDataSource(dbInfo, defaultProps, dataSourceType));
				}
			}

			if (dss.isEmpty()) {
				return null;
			}
			return new DataSourceInfoGroup(createKey(tenantId, routeKey, accountId), dss.toArray(new DataSourceInfo[dss.size()]));
		}
	}
	
	/**
	 * Only the route key is trimmed and lower-cased, e.g. ("T1", " Base ", "A1") gives
	 * "T1#base#A1".
	 */
	private String createKey(String tenantId, String routeKey, String accountId) {
		return tenantId + "#" + routeKey.trim().toLowerCase() + "#" + accountId;
	}
	
	/**
	 * 根据传来的库，返回一个可用的库。
	 * 用户传来的一般是同一个主库，但后来进程内配置变化时，比如库停用、删除、迁移和增加变库，可能导致老库不可用和出现新库。
	 */
	DataSourceInfo getSplittingReadDataSourceInfo(Set<DBConfig> dbConfigSet) {
		// Works on a snapshot, so groups added meanwhile are not searched.
		List<DataSourceInfoGroup> gs = new ArrayList<DataSourceInfoGroup>(groupMap.values());
		// 按优先级排序：只读提前，loadFactor越大越优先
		Collection<DBConfig> sortedConfs = dbConfigSet;
		if (dbConfigSet.size() > 1) {
			sortedConfs = new ArrayList<DBConfig>(dbConfigSet);
			// Read-only configs come first, then a higher loadFactor, e.g. two read-only configs
			// with loadFactor 5 and 2 are tried as 5, then 2.
			Collections.sort((List<DBConfig>)sortedConfs, new Comparator<DBConfig>() {
				@Override
				public int compare(DBConfig o1, DBConfig o2) {
					if (o1.isReadOnly() != o2.isReadOnly()) {
						if (o1.isReadOnly()) {
							return -1;
						}
						return 1;
					}
					return o2.loadFactor - o1.loadFactor;
				}
			});
		}
		// 顺序寻找一个可以用的
		for (DBConfig conf : sortedConfs) {
			// Returns the first cached source that can share a config in this order. An empty set
			// or no match at all ends in the exception below.
			for (DataSourceInfoGroup g : gs) {
				DataSourceInfo dsi = g.findForSharing(conf);
				if (dsi != null) {
					return dsi;
				}
			}
		}

		String msg = "数据源已经变动，未找到符合的数据源：" + dbConfigSet;
		logger.error(msg);
		throw new RuntimeException(msg);
	}
	
	/**
	 * The summary is always returned; per-key detail is prepended only with withDetail. "# apps"
	 * counts keys, including fallback aliases.
	 */
	String dumpStatus(boolean withDetail) {
		StringBuilder sb = new StringBuilder();

		sb.append("\n\n\tdefaultProps=" + defaultProps);

		sb.append("\n\n\t[app-datasource]");

		XPoolStatus total = new XPoolStatus("TOTAL");
		Set<XDataSource> allDS = new HashSet<XDataSource>();
		int i = 0;
		for (String key : groupMap.keySet()) {
			i++;

			DataSourceInfoGroup group = groupMap.get(key);
			sb.append("\n\t" + i + ") " + key);
			sb.append("\n\t\t" + group);

			for (XDataSource ds : group.getXDataSourceSet()) {
				// A source shared by several groups is listed and added to the total only once.
				if (allDS.contains(ds)) {
					continue;
				}

				allDS.add(ds);
				XPoolStatus xps = ds.getPoolStatus();
				sb.append("\n\t\t" + xps);
				total.addup(xps);
			}
			sb.append("\n");
		}

		StringBuilder summary = new StringBuilder();
		summary.append("\n\t-------------------------------------------------------------------------------------------------------------------------");
		summary.append("\n\t# apps=" + groupMap.size());
		summary.append("\n\t# datasources=" + allDS.size());
		summary.append("\n\t# type=" + dataSourceType);
		summary.append("\n\t# " + total);
		summary.append("\n\t-------------------------------------------------------------------------------------------------------------------------");

		if (withDetail) {
			return summary.toString() + sb.toString();
		} else {
			return summary.toString();
		}
	}
	
	int getAppCount() {
		return groupMap.size();
	}
	
	Set<String> getAppIds() {
		return new HashSet<String>(groupMap.keySet());
	}
	
	int getDatasourceCount() {
		// Counts distinct groups as judged by DataSourceInfoGroup equality, so aliased keys
		// pointing at one group count once.
		return new HashSet<DataSourceInfoGroup>(groupMap.values()).size();
	}
	
	XPoolStatus statTotalPoolStatus() {
		XPoolStatus total = new XPoolStatus("TOTAL");
		Set<XDataSource> allDS = new HashSet<XDataSource>();

		for (DataSourceInfoGroup group : groupMap.values()) {
			for (XDataSource ds : group.getXDataSourceSet()) {
				if (allDS.contains(ds)) {
					continue;
				}

				allDS.add(ds);
				XPoolStatus xps = ds.getPoolStatus();
				total.addup(xps);
			}
		}
		
		return total;
	}
	
	Map<String, String> getDataSourceAppsMap() {
		// Collects, for each sharing id, the sorted set of groupMap keys that use it; the output
		// value looks like "2=[k1, k2]".
		Map<String, Set<String>> map = new HashMap<String, Set<String>>();
		for (String routeKey : groupMap.keySet()) {
			DataSourceInfoGroup group = groupMap.get(routeKey);
			for (XDataSource ds : group.getXDataSourceSet()) {
				String id = ds.getDBConfig().getSharingId();
				Set<String> set = map.get(id);
				if (set == null) {
					set = new TreeSet<String>();
					map.put(id, set);
				}
				
				set.add(routeKey);
			}
		}
		
		Map<String, String> ret = new TreeMap<String, String>();
		for (String key : map.keySet()) {
			ret.put(key, String.valueOf(map.get(key).size()) + '='  + map.get(key).toString());
		}
		
		return ret;
	}

	/**
	 * Prebuilds a group for every DB instance of every added account. The first exception stops
	 * the rest and is logged by the listener.
	 */
	private void accountsGetGroup(TenantListenerInfo tenantListenerInfo) {
		List<Account> accountList = tenantListenerInfo.getAccountList();

		String tenantId = tenantListenerInfo.getTenantnumber();

		for (Account center : accountList) {
			String accountId = center.getAccountId();
			for (DBInstance dbInstance : center.getDBInstanceList()) {
				getGroup(tenantId, dbInstance.getRouteKey(), accountId);
			}
		}
	}

	/**
	 * Rebuilds each key with createKey and drops it from groupMap.
	 */
	private void accountsDestoryGroup(TenantListenerInfo tenantListenerInfo) {
		List<Account> accountList = tenantListenerInfo.getAccountList();

		String tenantId = tenantListenerInfo.getTenantnumber();

		for (Account center : accountList) {
			String accountId = center.getAccountId();
			for (DBInstance dbInstance : center.getDBInstanceList()) {
				destoryGroup(createKey(tenantId, dbInstance.getRouteKey(), accountId));
			}
		}
	}
}
