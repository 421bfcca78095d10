/*
 * Runs an array of single queries as one data set: they are built into a tree, rewritten, run node
 * by node, and the per-node data sets are joined by QueryOptimizeMate. With one query, or when
 * merging leaves only the root, just the root query runs. Otherwise optional same-database
 * preparation, field move-up and merging come first, then ORDER BY is taken off the SQL when
 * children sort. Nodes may then be pre-fetched by primary key, by a custom order or by cost before
 * the final join and outer sort. A PeekingDataSet stored on a node is reused instead of running
 * its query again.
 */
package kd.bos.orm.query.optimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.PeekingDataSet;
import kd.bos.db.datasource.DBConfig;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.multi.OrderByInfo;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.PropertySegExpress;
import kd.bos.orm.query.multi.SingleQuery;

/**
 * 多查询优化器。
 */
public class QueryOptimizater {
	
	/**
	 * Which nodes carry an order-by; only sub and mainAndSub lead to an outer sort after joining.
	 */
	private enum MixedOrder {
		none,
		main,
		sub,
		mainAndSub;
	}
	
	/**
	 * Returned by removeOrderOnSQL: the kind of mix found and the order-bys taken off the SQL,
	 * which are applied again to the joined result.
	 */
	private class OrderInfo {
		MixedOrder mo;
		List<OrderByInfo> outerOrderBys;
	}
	
	ORMOptimization opt;
	QContext allCtx;
	/**
	 * Helper that does the field move-up, the cost and primary-key checks and the final join; it
	 * is given this optimizer.
	 */
	private QueryOptimizeMate mate = new QueryOptimizeMate(this);
	
	public QueryOptimizater(ORMOptimization opt, QContext allCtx) {
		this.opt = opt;
		this.allCtx = allCtx;
	}
	/**
	 * 查询优化器
	 * @param algoKey 算法Key
	 * @param queries Query查询集合 */
	public DataSet query(String algoKey, SingleQuery[] queries) {
		//树化查询。
		QueryTreeNode root = QueryTreeNode.create(queries);

		// no join
		if(queries.length == 1) {//只有一个查询
			//替换排序属性
			replaceOrderBy(root);
			// A single query needs no join, so no preparation, merging or order removal is done.
			return finallySingleQuery(algoKey, root);
		}
		//是否关闭多查询优化
		if(opt.isTurnOff()) {//直接返回查询集
			//移除SQL上的排序
			OrderInfo oi = removeOrderOnSQL(algoKey, root);
			// With optimization off, nodes are neither merged nor pre-fetched; passing true makes
			// finallyMultiQuery query each node directly.
			return finallyMultiQuery(algoKey, root, oi, true);
		}

		//开启同库join时，准备各查询的数据库配置
		if(opt.isJoinInSameDatabase()) {
			// Must run before joinInSameDatabase, which compares the DBConfig sets set up here.
			PrepareJoinDB.prepare(root);
		}
		//移除不必要的join
		reduceUnnessesaryJoin(root);

		//合并同库的子查询
		joinInSameDatabase(root);

		//替换排序属性
		replaceOrderBy(root);
		// Merging can absorb every child, leaving only the root to run as a single query.
		if(root.isLeaf()) {//只剩根节点
			//只有 一个节点 的查询。
			return finallySingleQuery(algoKey, root);
		}

		//移除SQL上的排序
		OrderInfo oi = removeOrderOnSQL(algoKey, root);
		//是否需要先按主键拉取
		boolean roleOnPK = mate.withRoleOnPK(root);

		if(roleOnPK) {//先拉取主键
			// Nodes fetched here keep their PeekingDataSet, so the later steps skip querying them.
			roleOnPK(algoKey, root);
		}
		//获取自定义查询顺序
		QueryOrders customerOrders = QueryOrders.customerOrders(allCtx.getORMHint().getQueryOrders(), root);
		if(customerOrders.effect()) {//自定义查询顺序有效
			// The custom order comes from the ORM hint, and nodes are fetched in that order before
			// the cost step.
			queryWithOrders(algoKey, customerOrders, root);
		}

		boolean withRoleOnCost = mate.withRoleOnCost(root);
		if(withRoleOnCost) {
			roleOnCost(algoKey, root);
		}

		// Passing false makes finallyMultiQuery fetch every node still unfetched through
		// queryWithOrders with the default order.
		return finallyMultiQuery(algoKey, root, oi, false);
	}

	/**
	 * 将子实体主键上的排序替换为父实体上对应的属性。
	 * @param root */
	private void replaceOrderBy(QueryTreeNode root) {
		// Replaces each order-by on a plain property that is a child entity's primary key with the
		// parent-entity path before the last dot. Example: "entry.id", where id is the child
		// entity's key, becomes the parent's full object name + ".entry".
		root.accept(new QueryTreeNodeVisitor() {
			@Override
			public void visit(QueryTreeNode node) {
				SingleQuery query = node.getQuery();
				List<OrderByInfo> orderBys = query.getOrderInfoList();
				if(orderBys != null && !orderBys.isEmpty()) {
					//重置OrderBy?
					boolean resetOrderBy = false;
					for(OrderByInfo ob : orderBys) {
						PropertySegExpress pe = ob.getPropertySegExpress();
						if(pe != null && !pe.isExpress()) {
							String fullPropertyName = pe.getFullPropertyNames().get(0);
							//最后一个'.'的位置
							int pos = fullPropertyName.lastIndexOf('.');
							// pos > 0 leaves names with no dot, or only a leading dot, unchanged.
							if(pos > 0) {
								//属性名
								String propertyName = fullPropertyName.substring(pos + 1);
								//通过实体全名获取实体项
								EntityItem ei = query.getAllCtx().getEntityItem(ob.getFullObjectName());
								IDataEntityProperty ptype = ei.getPropertyItem(propertyName).getPropertyType();
								if(ei.getParentEntityItem() != null && ei.entityType.getPrimaryKey().getName().equalsIgnoreCase(ptype.getName())) {
									ob.replaceWhenOneProperty(new PropertyField(ei.getParentEntityItem().getFullObjectName() + '.' + fullPropertyName.substring(0, pos)));
									if(!resetOrderBy) {
										resetOrderBy = true;
									}
								}
							}
						}
					}
					if(resetOrderBy) {
						// The query is rebuilt at most once per node, and the rebuilt query is
						// stored on the node.
						node.setQuery(query.optRebuild());
					}
				}

				for(QueryTreeNode subNode : node.getChildren()) {
					subNode.accept(this);
				}
			}
		});
	}
	/**
	 * 移除SQL上的排序
	 * @param algoKey 算法Key
	 * @param root 根节点
	 * @return 混合排序信息 */
	private OrderInfo removeOrderOnSQL(String algoKey, QueryTreeNode root) {
		//是否存在 main排序
		final AtomicBoolean main = new AtomicBoolean(false);
		//是否存在 sub排序
		final AtomicBoolean sub = new AtomicBoolean(false);
		// The first pass only records whether the root and any descendant have order-bys.
		root.accept(new QueryTreeNodeVisitor() {
			@Override
			public void visit(QueryTreeNode node) {
				//获取查询的orderBys集合
				List<OrderByInfo> orderBys = node.getQuery().getOrderInfoList();
				if(orderBys != null && !orderBys.isEmpty()) {
					//是根节点则为main, 否则sub
					if(root == node) {
						main.set(true);
					} else {
						sub.set(true);
					}
				}

				for(QueryTreeNode subNode : node.getChildren()) {
					subNode.accept(this);
				}
			}
		});

		final MixedOrder mo;
		if(main.get()) {//根节点有排序
			if(sub.get()) {//是否存在 sub排序
				//mainAndSub也存在
				mo = MixedOrder.mainAndSub;
			} else {
				//只有main
				mo = MixedOrder.main;
			}
		} else if(sub.get()) {//存在 sub排序
			//只有 sub排序
			mo = MixedOrder.sub;
		} else {
			mo =  MixedOrder.none;//都没有
		}
		/*
		 * 若存在子查询上的排序，则去掉SQL上的排序，记录下来在最后统一处理。 */
		final List<OrderByInfo> outerOrderBys = new ArrayList<OrderByInfo>();
		// When only the root sorts, nothing is moved and outerOrderBys stays empty.
		final boolean orderByOnSQL = mo == MixedOrder.main;//只有main时排序保留在SQL上
		final boolean withOrder = mo != MixedOrder.none;//有排序
		if(withOrder) {
			root.accept(new QueryTreeNodeVisitor() {//遍历
				@Override
				public void visit(QueryTreeNode node) {
					SingleQuery query = node.getQuery();
					//获取查询的orderBys集合
					List<OrderByInfo> orderBys = query.getOrderInfoList();
					// Order-bys are gathered node by node, root first, which sets the key order of
					// the outer sort; queries already marked off-SQL are skipped.
					if(orderBys != null && !orderBys.isEmpty() && !orderByOnSQL && query.isOrderByOnSQL()) {
						//把SQL查询排序移动到outerOrderBys
						outerOrderBys.addAll(orderBys);
						// The flag is cleared before optRebuild so that the rebuild sees the new
						// setting.
						query.setOrderByOnSQL(false);
						query = query.optRebuild();//重新构建
						node.setQuery(query);
					}

					for(QueryTreeNode subNode : node.getChildren()) {
						subNode.accept(this);
					}
				}
			});
		}
		OrderInfo oi = new OrderInfo();//混合排序信息
		oi.mo = mo;
		oi.outerOrderBys = outerOrderBys;
		return oi;
	}

	/**
	 * 单查询执行
	 * @param algoKey 算法Key
	 * @param root 根节点
	 * @return 数据集合 */
	DataSet finallySingleQuery(String algoKey, QueryTreeNode root) {
		//根节点预览数据集合为空
		if(root.getPeekingDataSet() == null) {
			// Uses the root's pre-fetched data set when it has one; otherwise the query runs with
			// true, whereas the multi-query path passes false.
			return root.getQuery().query(algoKey, true);//执行查询
		} else {
			//返回根节点窥视数据集
			return root.getPeekingDataSet().getDataSet();
		}
	}

	/**
	 * 按指定顺序预查询节点，数据量小时触发 roleOnCost
	 * @param algoKey 算法Key
	 * @param orders 查询顺序
	 * @param root 根节点 */
	private void queryWithOrders(String algoKey, QueryOrders orders, QueryTreeNode root) {
		//记录各节点原始的 costRoleOn
		final Map<QueryTreeNode, Boolean> originCostMap = new HashMap<>();
		root.accept(new QueryTreeNodeVisitor() {//遍历
			@Override
			public void visit(QueryTreeNode node) {
				// Each node's costRoleOn is saved, switched off for the loop, and restored at the
				// end, so roleOnCost calls made from here run with it off.
				originCostMap.put(node, node.isCostRoleOn());

				for(QueryTreeNode subNode : node.getChildren()) {
					subNode.accept(this);
				}
			}
		});
		for(QueryTreeNode node : originCostMap.keySet()) {
			//暂时关闭 costRoleOn
			node.setCostRoleOn(false);
		}

		//按顺序遍历节点
		for(QueryTreeNode node : orders.getOrderQueryTreeNode()) {
			//获取预览数据集合为空
			if(node.getPeekingDataSet() == null) {
				// Fetching threshold + 1 rows is enough to tell whether a node is below the
				// threshold. Example: threshold 100 fetches up to 101 rows; 99 rows trigger
				// roleOnCost, while 100 do not.
				PeekingDataSet pds = node.getQuery().queryPeeking(algoKey, opt.getRoleOnCostThreshold() + 1);//执行查询
				node.setPeekingDataSet(pds);
				int size = pds.getPeekingRows().size();
				if(size < opt.getRoleOnCostThreshold()) {//数据集合小于指定数值
					// This runs over the whole tree; any node that gains a PeekingDataSet
					// meanwhile is skipped by the null check above.
					roleOnCost(algoKey, root);
				}
			}
		}

		for(QueryTreeNode node : originCostMap.keySet()) {
			//还原 costRoleOn
			node.setCostRoleOn(originCostMap.get(node));
		}
	}
	
	
	/**
	 * 多查询结果执行
	 * @param algoKey 算法Key
	 * @param root 根节点
	 * @param oi 混合排序信息
	 * @param optOFF 优化是否关闭
	 * @return 数据集合 */
	DataSet finallyMultiQuery(String algoKey, QueryTreeNode root, OrderInfo oi, boolean optOFF) {
		Map<QueryTreeNode, DataSet> dsMap = new HashMap<QueryTreeNode, DataSet>();
		if(optOFF) {//优化已关闭
			root.accept(new QueryTreeNodeVisitor() {
				@Override
				public void visit(QueryTreeNode node) {
					if(node.getPeekingDataSet() == null) {//查询集合为空
						//执行查询
						DataSet ds = node.getQuery().query(algoKey, false);
						//添加到数据集合Map
						dsMap.put(node, ds);
					} else {
						//添加预览数据集到数据集合Map
						dsMap.put(node, node.getPeekingDataSet().getDataSet());
					}

					for(QueryTreeNode subNode : node.getChildren()) {
						subNode.accept(this);
					}
				}
			});
		} else {
			// The next visitor calls getPeekingDataSet() on every node, so it depends on this call
			// fetching all nodes not yet fetched.
			queryWithOrders(algoKey, QueryOrders.defaultOrders(root), root);
			root.accept(new QueryTreeNodeVisitor() {
				@Override
				public void visit(QueryTreeNode node) {
					dsMap.put(node, node.getPeekingDataSet().getDataSet());

					for(QueryTreeNode subNode : node.getChildren()) {
						subNode.accept(this);
					}
				}
			});
		}
		//混合连接
		DataSet ret = mate.joinAll(root, dsMap);
		//子查询上有排序时，在外部排序
		if(oi.mo == MixedOrder.mainAndSub || oi.mo == MixedOrder.sub) {
			//获取元数据
			RowMeta rm = ret.getRowMeta();
			String[] orderBys = new String[oi.outerOrderBys.size()];
			//字段Order by 值
			for(int i = 0, n = oi.outerOrderBys.size(); i < n; i++) {
				orderBys[i] = oi.outerOrderBys.get(i).toString();
				// Every moved order-by must name a field of the joined row meta, matched by its
				// property expression; otherwise a RuntimeException lists all the order-bys and
				// the meta.
				if(rm.getField(oi.outerOrderBys.get(i).getPropertySegExpress().toString(), false) == null) {
					throw new RuntimeException("[外排序]select field务必包含order by属性" + oi.outerOrderBys.get(i).getPropertySegExpress() + ", all=" + oi.outerOrderBys + ", RowMeta=" + rm);
				}
			}
			//将查询返回的数据集orderBy
			ret = ret.orderBy(orderBys);
		}
		return ret;
	}

	/**
	 * 移除不必要的join（上移字段）。
	 * @param root
	 * @return 优化前后的Query不一样，返回true*/
	private boolean reduceUnnessesaryJoin(QueryTreeNode root) {
		//未开启则跳过
		if(!opt.isReduceUnnessesaryJoin()){
			return false;
		}
		// moveUpField sets the flag when it changes the tree; query() does not use the returned
		// value.
		final AtomicBoolean optimized = new AtomicBoolean(false);
		mate.moveUpField(root, optimized);
		return optimized.get();
	}

	/**
	 * 将可共享同一数据库的子查询合并到父查询中。
	 * @param root */
	private void joinInSameDatabase(QueryTreeNode root) {
		//关闭 或 没有子节点
		if(!opt.isJoinInSameDatabase() || root.isLeaf()) {
			return;
		}
		List<QueryTreeNode> children = root.getChildren();
		for(int i = 0, n = children.size(); i < n; i++) {
			QueryTreeNode child = children.get(i);
			//先递归处理子节点
			joinInSameDatabase(child);
			//主查询
			SingleQuery parentQuery = root.getQuery(), query = child.getQuery();
			JoinDBTodo.test();
			//查出父查询与子查询 相同的数据库集合
			List<DBConfig> parentSharing = PrepareJoinDB.getParentSharings(parentQuery, query);
			// Sharing any one config is enough to merge; the merged parent keeps only the shared
			// configs.
			if(!parentSharing.isEmpty()) {//数据库集合不为空
				child.removeFromParent();//从父节点移除当前节点，并中断父子关系
				root.setQuery(parentQuery.optMerge(query));//获取主查询与当前查询合并的新查询
				root.getQuery().setDBConfigSet(new HashSet<>(parentSharing));
				// Removing the child shifts later siblings left, so i and n step back to look at
				// index i again; n then grows by the number of moved-up grandchildren so the loop
				// reaches them too.
				i--;
				n--;
				List<QueryTreeNode> addChildren = child.getChildren();
				if(addChildren.size() > 0) {//将被合并节点的子节点挂到根节点下
					for(QueryTreeNode subNode : addChildren) {
						subNode.addToParent(root);//将主查询 设置为 子节点的主查询
					}
					n += addChildren.size();
				}
			}
		}
	}
	
	/**深度优先遍历，为需要按主键拉取的节点预查询数据。 */
	private void roleOnPK(final String algoKey, QueryTreeNode root) {
		root.accept(new QueryTreeNodeDeepVisitor() {
			@Override
			protected void deepFirstVisit(QueryTreeNode node) {
				//需要按主键拉取的节点
				if(node.isPkRoleOn()) {
					// Same threshold + 1 peek as queryWithOrders, but only for nodes flagged for
					// primary-key fetching.
					PeekingDataSet pds = node.getQuery().queryPeeking(algoKey, opt.getRoleOnCostThreshold() + 1);
					//设置节点的预览数据集
					node.setPeekingDataSet(pds);
				}
			}
		});
	}
	/** 依次执行 queryWithRoleDown、逐节点 queryWithRoleUp、再 queryWithRoleDown。 */
	private void roleOnCost(final String algoKey, QueryTreeNode root) {
		mate.queryWithRoleDown(algoKey, root);
		root.accept(new QueryTreeNodeDeepVisitor() {
			@Override
			protected void deepFirstVisit(QueryTreeNode node) {
				mate.queryWithRoleUp(algoKey, node);
			}
		});
		mate.queryWithRoleDown(algoKey, root);
	}
}
