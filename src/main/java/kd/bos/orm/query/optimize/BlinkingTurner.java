/*
 * Walks a query tree from the root and may move each child whose route key differs from its
 * parent's onto the parent's route, so the child reads from the parent's read-write database. The
 * move happens only when ba.isLastAt returns true for the parent's DBConfig and the child's full
 * table set. A moved child's DBConfig set is cut down to a single read-write config taken from the
 * parent, and role-on-cost without filter is turned off for that node. Parents are handled before
 * their children, so a grandchild is compared against a route its parent may already have taken
 * over.
 */
package kd.bos.orm.query.optimize;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.blinking.BlinkingAWait;
import kd.bos.db.blinking.BlinkingAWaitFactory;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.orm.query.multi.SingleQuery;

final class BlinkingTurner {

	static void turnDBRoute(QueryTreeNode root) {
		final RequestContext rc = RequestContext.get();
		// Tenant and account are read once from the request context and reused for every node's
		// config lookup.
		final String tenantId = rc.getTenantId(), accountId = rc.getAccountId();
		final BlinkingAWait ba = BlinkingAWaitFactory.getBlinkingAWaitor();
		root.accept(new QueryTreeNodeVisitor() {
			@Override
			public void visit(QueryTreeNode node) {
				//不是主节点
				if(node.getParent() != null) {
					SingleQuery query = node.getQuery();
					//父节点的RouteKey和当前节点的RouteKey
					final String parentRouteKey = PrepareJoinDB.formatRouteKey(node.getParent().getQuery().getDBRoute().getRouteKey());
					final String routeKey = PrepareJoinDB.formatRouteKey(query.getDBRoute().getRouteKey());
					//父节点的RouteKey和当前节点的RouteKey不相等。
					if(!routeKey.equals(parentRouteKey)) {
						//从父节点的RouteKey读取DBConfig
						DBConfig parentRW_DBconfig = DataSourceFactory.getDBConfig(tenantId, parentRouteKey, accountId);
						//查出当前节点的表名
						Set<String> refTables = query.getTables(true, true, true, true);

						//检查父节点的读写库对当前表集合是否满足 isLastAt
						if(ba.isLastAt(parentRW_DBconfig, refTables)) {
							//设置DB路由为 父节点的RouteKey
							query.setDBRoute(query.getDBRoute().copy(parentRouteKey));
							//设置: 强制使用Role方式读 false
							node.setCanRoleOnCostWithoutFilter(false);
							// The parent's own DBConfig set is changed in place here:
							// remainRW_DBConfig removes its read-only configs before returning one
							// of the rest.
							JoinDBTodo.test();
							//保留父查询的"RW库"
							DBConfig parentRW = PrepareJoinDB.remainRW_DBConfig(node.getParent().getQuery().getDBConfigSet());
							//重置当前查询的 DBConfig 为 "RW库"
							query.getDBConfigSet().clear();
							// After this the child holds exactly one config, the same instance the
							// parent still holds.
							query.getDBConfigSet().add(parentRW);
						}
					}
				}

				// Children are visited only after this node is updated, which is why a grandchild
				// sees the route its parent was moved to.
				for(QueryTreeNode subNode : node.getChildren()) {
					subNode.accept(this);
				}
			}
		});
	}
}
