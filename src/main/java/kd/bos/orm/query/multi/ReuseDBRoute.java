/*
 * Picks the database route for a query: a route the caller passes in always wins; otherwise one is
 * built from the entity type's route key.
 */
package kd.bos.orm.query.multi;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;

/**
 * 查询使用的数据库路由：给定路由优先，否则用实体类型自己的路由。
 */
public class ReuseDBRoute {

	public static DBRoute useDBRoute(IDataEntityType entityType, DBRoute dbRoute) {
		if (dbRoute != null) {
			return dbRoute;
		}
		return DBRoute.of(entityType.getDBRouteKey());
	}
}
