/*
 * Static entry point that hands out data sources and their configurations through one shared
 * DataSourceManager. Each lookup resolves the manager's group for a tenant, route key and account
 * id, then asks it to serve a writable or read-only source. getDBConfigs starts from the writable
 * config and adds read-only ones only when the transaction layer allows reading these tables there
 * and BlinkingAWait's isLastAt accepts that replica.
 */
package kd.bos.db.datasource;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.blinking.BlinkingAWait;
import kd.bos.db.blinking.BlinkingAWaitFactory;
import kd.bos.db.tx.TX;
import kd.bos.metric.MetricSystem;

/**
 * 获取指定的数据源。
 */
public final class DataSourceFactory {


    public final static String datasource_trace_name="datasource";
    public final static String datasource_audit_name="datasource";
    public static final String datasource_type = "datasource.type";
	public static final String datasource_mariadb = "datasource.mariadb";
    public static final String datasource_metric_connection_threadstack="datasource.metric.connection.threadstack";
	public static final String datasource_config="datasource.config";//自建数据源配置
	/**
	 * Shared by every static method here and by the gauges registered below.
	 */
	private static DataSourceManager dsm = new DataSourceManager();
	
	static {
		try {
			// 当前活动的连接总数
			MetricSystem.registerGauge("kd.metrics.datasource.ActiveConnectionCount", () -> {
				return dsm.statTotalPoolStatus().getActive();
			});
			// 连接池最大连接总数
			MetricSystem.registerGauge("kd.metrics.datasource.MaxConnectionTotal", () -> {
				return dsm.statTotalPoolStatus().getMaxTotal();
			});
		} catch (Throwable T) {
			; //设置失败，丢弃本次
		}
	}
	
	
	public static DataSourceInfo getDataSource(String tenantId, String routeKey, String accountId, boolean readOnly) {
		return dsm.getGroup(tenantId, routeKey, accountId).serve(readOnly);
	}
	
	public static String getSharedRouteKey(String tenantId, String routeKey, String accountId) {
		return dsm.getSharedRouteKey(tenantId, routeKey, accountId);
	}
	
	public static void destoryDataSource(String routeKey) {
		dsm.destoryGroup(routeKey);
	}
	
	public static List<DBConfig> getReadOnlyDBConfigs(String tenantId, String routeKey, String accountId) {
		return dsm.getGroup(tenantId, routeKey, accountId).getReadOnlyDBConfigs();
	}

	public static DBConfig getDBConfig(String tenantId, String routeKey, String accountId) {
		return dsm.getGroup(tenantId, routeKey, accountId).serve(false).getDBConfig();
	}

	/**
	 * 返回一个集合，代表这几个表都在这个集合的DBConfig集合节点上。
	 * 如果tableList全部都没有申请只读，则返回只有一个元素的集合。
	 * 
	 * @param tenantId
	 * @param routeKey
	 * @param accountId
	 * @param useTables 参与只读事务的表列表，如果其中有一个表为非只读，则返回只有一个元素的集合。
	 */
	public static Set<DBConfig> getDBConfigs(String tenantId, String routeKey, String accountId, String... useTables) {
		// The writable config is added first, so the set is never empty.
		Set<DBConfig> set = new HashSet<>(3); 
		set.add(getDBConfig(tenantId, routeKey, accountId));
		// When read-only querying is refused for these tables, only the writable config is
		// returned.
		if (TX.__canQueryOnReadOnlyDB(tenantId, routeKey, accountId, useTables)) {
			List<DBConfig> readOnlyDbConfigs = getReadOnlyDBConfigs(tenantId, routeKey, accountId);
			if (!readOnlyDbConfigs.isEmpty()) {
				Set<String> tableSet = new HashSet<>(useTables.length);
				for (String table : useTables) {
					tableSet.add(table);
				}
				BlinkingAWait ba = BlinkingAWaitFactory.getBlinkingAWaitor();
				for (DBConfig conf : readOnlyDbConfigs) {
					// A replica joins only if isLastAt accepts it for the requested tables; with
					// no replicas, or none accepted, the set keeps one element.
					if (ba.isLastAt(conf, tableSet)) {
						set.add(conf);
					}
				}
			}
		}
		return set;
	}
	
	public static DataSourceInfo getSplittingReadDataSourceInfo(Set<DBConfig> dbConfigSet) {
		return dsm.getSplittingReadDataSourceInfo(dbConfigSet);
	}
	
	public static String dumpStatus(boolean withDetail) {
		return dsm.dumpStatus(withDetail);
	}
	
	static DataSourceManager getDataSourceManager() {
		return dsm;
	}
}
