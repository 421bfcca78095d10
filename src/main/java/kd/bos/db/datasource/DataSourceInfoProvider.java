/*
 * Lets callers look up a data source, or the route key it shares, by tenant, route key and
 * account; both default methods pass the arguments unchanged to DataSourceFactory.
 */
package kd.bos.db.datasource;

public interface DataSourceInfoProvider {

	default DataSourceInfo getDataSourceInfo(String tenantId,String routeKey,String accountId,boolean readOnly) {
		return DataSourceFactory.getDataSource(tenantId,routeKey,accountId,readOnly);
	}

	default String getSharedRouteKey(String tenantId,String routeKey,String accountId) {
		return DataSourceFactory.getSharedRouteKey(tenantId,routeKey,accountId);
	}
}
