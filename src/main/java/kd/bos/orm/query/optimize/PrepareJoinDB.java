/*
 * Prepares a query tree so that child queries can later be joined with their parent in one
 * database. prepare first gives every query the DBConfig set for its route and tables, then
 * applies the first configured strategy and, if set, a second one to the tree the first has
 * already changed. The join_rw_first strategy hands off to BlinkingTurner; any other non-no_join
 * strategy narrows parent and child to the configs they can share, preferring read-only ones. When
 * the first strategy is no_join, nothing is prepared and the second strategy is not read.
 */
package kd.bos.orm.query.optimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.db.tx.JoinInSameDBStrategy;
import kd.bos.orm.query.JoinInSameDBStrategyCtrl;
import kd.bos.orm.query.multi.SingleQuery;

/**
 * 同库join的准备工作。
 */
class PrepareJoinDB {

	/**
	 * Returns the first config in the set's iteration order that is not read-only; an empty set or
	 * one holding only read-only configs ends in the RuntimeException below.
	 */
	static DBConfig getRW_DBConfig(Set<DBConfig> dbConfigSet) {
		//取第一个"RW库"
		for(DBConfig conf : dbConfigSet) {
			if(!conf.isReadOnly()) {
				return conf;
			}
		}
		throw new RuntimeException("未配置读写库。");
	}
	
	/**
	 * Changes the caller's set by dropping every read-only config; the loop walks a copy so
	 * removal does not disturb iteration. If nothing is left, iterator().next() throws
	 * NoSuchElementException.
	 */
	static DBConfig remainRW_DBConfig(Set<DBConfig> dbConfigSet) {
		//去掉"R库"，返回剩余的"RW库"。
		for(DBConfig conf : new HashSet<>(dbConfigSet)) {
			if(conf.isReadOnly()) {
				dbConfigSet.remove(conf);
			}
		}
		return dbConfigSet.iterator().next();
	}

	/**
	 * A null key maps to DBRoute.other's key, and lowercasing makes keys such as "Sys" and "sys"
	 * equal.
	 */
	static String formatRouteKey(String routeKey) {
		return (routeKey == null ? DBRoute.other.getRouteKey() : routeKey).toLowerCase();
	}

	/**
	 * 获取父查询中可与子查询共享的库集合
	 * @return 库集合 */
	static List<DBConfig> getParentSharings(SingleQuery parentQuery, SingleQuery query) {
		// Keeps each parent config that canSharing accepts with at least one child config; the
		// break adds each parent config at most once. Example: parent {A, B}, child {C}, with only
		// B.canSharing(C) true, gives [B].
		Set<DBConfig> parentConfs = parentQuery.getDBConfigSet(), confs = query.getDBConfigSet();
		List<DBConfig> parentSharing = new ArrayList<>();
		for(DBConfig parentConf : parentConfs) {//遍历父查询的库集
			for(DBConfig conf : confs) {
				//指定的DBConfig是否能够共享，可以进行join的。
				if(parentConf.canSharing(conf)) {
					parentSharing.add(parentConf);
					break;
				}
			}
		}
		return parentSharing;
	}

	/**
	 * join准备
	 * @param root */
	static void prepare(QueryTreeNode root) {
		//join查询策略
		JoinInSameDBStrategy first = JoinInSameDBStrategyCtrl.first();
		//不是 no_join 策略
		if(first != JoinInSameDBStrategy.no_join) {
			//准备数据库
			prepareDB(root);
			//join读写库优先
			if(first == JoinInSameDBStrategy.join_rw_first) {
				prepare_join_rw_first(root);
			} else {//读库优先
				prepare_join_r_first(root);
			}
			
			//第二查询策略
			JoinInSameDBStrategy second = JoinInSameDBStrategyCtrl.second();
			//不是 no_join 策略
			if(second != JoinInSameDBStrategy.no_join) {
				//join读写库优先
				if(second == JoinInSameDBStrategy.join_rw_first) {
					// The second pass works on the configs and routes the first pass already
					// changed, not on fresh ones.
					prepare_join_rw_first(root);
				} else {//读库优先
					prepare_join_r_first(root);
				}
			}
		}
	}

	/**
	 * 为每个查询准备数据库配置集合
	 * @param root */
	private static void prepareDB(QueryTreeNode root) {
		final RequestContext rc = RequestContext.get();
		final String tenantId = rc.getTenantId(), accountId = rc.getAccountId();
		root.accept(new QueryTreeNodeVisitor() {
			@Override
			public void visit(QueryTreeNode node) {
				//获得节点的查询
				SingleQuery query = node.getQuery();
				//查询表集合
				Set<String> tables = query.getTables(true, true, true, true);
				// Configs are chosen from the query's own route key together with every table that
				// getTables(true, true, true, true) reports, and they replace the query's current
				// set.
				Set<DBConfig> dbConfigSet = DataSourceFactory.getDBConfigs(tenantId, query.getDBRoute().getRouteKey(), accountId, tables.toArray(new String[tables.size()]));
				//设置查询的数据库集合
				query.setDBConfigSet(dbConfigSet);

				for(QueryTreeNode subNode : node.getChildren()) {
					subNode.accept(this);
				}
			}
		});
	}


	/**
	 * Join读写库优先
	 * @param root */
	private static void prepare_join_rw_first(QueryTreeNode root) {
		// Read-write-first handling is the route move done by BlinkingTurner.
		BlinkingTurner.turnDBRoute(root);
	}
	
	/**
	 * Join读库优先
	 * @param root */
	private static void prepare_join_r_first(QueryTreeNode root) {
		JoinDBTodo.test();
		root.accept(new QueryTreeNodeVisitor() {//访问者访问树
			@Override
			public void visit(QueryTreeNode node) {
				//不是主节点
				if(node.getParent() != null) {
					//找到主查询和当前查询
					SingleQuery parentQuery = node.getParent().getQuery(), query = node.getQuery();
					//查出相同的数据库集合
					List<DBConfig> parentSharing = getParentSharings(parentQuery, query);
					// With more than one shared config, the first read-write one in list order is
					// dropped so read-only copies are preferred; a single shared config is kept
					// even if it is read-write. Example: [RW, R1, R2] becomes [R1, R2].
					if(parentSharing.size() > 1) {//查到的数据库集合，数量大于1
						for(DBConfig conf : new ArrayList<>(parentSharing)) {
							//不是只读的
							if(!conf.isReadOnly()) {
								//移除 非只读库
								parentSharing.remove(conf);
								break;
							}
						}
					}
					//集合不为空
					if(!parentSharing.isEmpty()) {
						//主查询和当前查询的数据库集合都设为查出的相同的数据库集合
						parentQuery.setDBConfigSet(new HashSet<>(parentSharing));
						// Each side gets its own copy of the list. Narrowing the parent here also
						// shrinks what later siblings can share with it, since they are compared
						// against the narrowed set.
						query.setDBConfigSet(new HashSet<>(parentSharing));
						//设置当前查询的 DBRoute的RouteKey为 主查询
						query.setDBRoute(query.getDBRoute().copy(parentQuery.getDBRoute().getRouteKey()));
					}
				}

				for(QueryTreeNode subNode : node.getChildren()) {
					subNode.accept(this);
				}
			}
		});
	}
}
