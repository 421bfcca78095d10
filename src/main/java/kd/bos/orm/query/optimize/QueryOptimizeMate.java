/*
 * Reworks a tree of single-entity queries before they run. withRoleOnPK and withRoleOnCost mark
 * which nodes' own filters can narrow their neighbours. moveUpField folds leaf queries that select
 * only a primary key into their parent's foreign key. queryWithRoleDown and queryWithRoleUp then
 * turn small peeked results into "in" filters on children and parents, and joinAll hash-joins the
 * per-node data sets back together. Every step changes the shared QueryTreeNode objects in place
 * by swapping in rebuilt SingleQuery instances. Nodes that already hold a peeking data set are
 * skipped, so the down and up passes can share one tree.
 */
package kd.bos.orm.query.optimize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.PeekingDataSet;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.multi.OrderByInfo;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.SingleQuery;

/**
 * <PRE>
 * <B>功能描述：</B>QueryOptimizater的优化辅助动作
 * </PRE>
 */
class QueryOptimizeMate{

	/**
	 * Owning optimizer: opt supplies the switches and the row threshold, and allCtx resolves
	 * entity items by full object name.
	 */
	private QueryOptimizater qo;

	QueryOptimizeMate(QueryOptimizater qo){
		this.qo = qo;
	}

	/**
	 * Depth-first walk that marks a node when its where filter names its own primary key, and then
	 * does not descend below it; returns false when the option is off or nothing was marked.
	 */
	boolean withRoleOnPK(QueryTreeNode root){
		if(!qo.opt.isRoleOnPK()) return false;

		// AtomicBoolean because the anonymous visitor cannot assign a captured local.
		final AtomicBoolean effectRole = new AtomicBoolean(false);
		QueryTreeNodeVisitor visitor = new QueryTreeNodeVisitor(){
			public void visit(QueryTreeNode node){
				SingleQuery query = node.getQuery();
				boolean effectOnMe = query.withWhereFilter();
				if(effectOnMe){
					Set<String> filterPropertySet = getFilterPropertySet(query.getFullObjName(), query.getWhereFilter());
					// Built as lowercased "fullobjname.pkname" to match the qualified, lowercased
					// entries of getFilterPropertySet.
					String pkPropertyFieldName = query.getFullObjName().toLowerCase() + '.' + query.getDataEntityType().getPrimaryKey().getName().toLowerCase();
					effectOnMe = filterPropertySet.contains(pkPropertyFieldName);
				}
				if(effectOnMe){
					node.setPkRoleOn(true);
					if(!effectRole.get()) effectRole.set(true);
				} else{
					for(QueryTreeNode child : node.getChildren()){
						child.accept(this);
					}
				}
			}
		};
		root.accept(visitor);
		return effectRole.get();
	}

	/**
	 * 设置可以施展权力的节点（带过滤条件的节点），返回true，表示有节点施展了权力。
	 */
	boolean withRoleOnCost(QueryTreeNode root){
		if(!qo.opt.isRoleOnCost()) return false;

		if(root.canRoleOnCostWithoutFilter()){
			// 根节点不需要条件也能施展权力, 从根开始递归尝试
			return tryRoleOnCost(root, true);
		} else{
			// For non-basedata roots, child subtrees are tried first; the root's own filter is
			// marked only if no child took the role, e.g. a filtered root with unfiltered children
			// ends up marked itself.
			boolean effectRole = false;
			for(QueryTreeNode child : root.getChildren()){
				if(tryRoleOnCost(child, true)){
					if(!effectRole) effectRole = true;
				}
			}
			if(!effectRole){
				effectRole = tryRoleOnCost(root, false);
			}
			return effectRole;
		}
	}

	/**
	 * Marks the node and stops if it has a filter; otherwise, when recursive, tries every child
	 * and reports whether any subtree was marked.
	 */
	private boolean tryRoleOnCost(QueryTreeNode node, boolean recursive){
		if(node.getQuery().withWhereFilter()){
			node.setCostRoleOn(true);
			return true;
		}
		if(recursive){
			boolean effectRole = false;
			for(QueryTreeNode child : node.getChildren()){
				// The call sits before && so every child is still tried after one succeeds.
				if(tryRoleOnCost(child, recursive) && !effectRole){
					effectRole = true;
				}
			}
			return effectRole;
		} else{
			return false;
		}
	}

	/**
	 * Post-order pass. A movable leaf detaches itself and returns the parent's foreign-key field;
	 * the parent, seeing a non-empty list, merges those fields into its own query and returns an
	 * empty list, so fields rise only one level. optimized is set once any node moves.
	 */
	List<PropertyField> moveUpField(QueryTreeNode node, final AtomicBoolean optimized){
		List<PropertyField> ret = new ArrayList<PropertyField>();
		// Iterates a copy because the recursive call may remove the child from this list.
		for(QueryTreeNode subNode : new ArrayList<QueryTreeNode>(node.getChildren())){
			List<PropertyField> subRet = moveUpField(subNode, optimized);
			ret.addAll(subRet);
		}

		// A node whose children were all moved is now a leaf, but its non-empty ret keeps it from
		// moving in the same pass.
		boolean moveUp = ret.size() == 0 && node.isLeaf() &&  node.getParent() != null;
		if(moveUp){
			SingleQuery query = node.getQuery();
			EntityItem ei = qo.allCtx.getEntityItem(query.getFullObjName());
			PropertyField[] fields = query.getSelectFields();

			//1. 非内连接对象 2. 只查询一个字段
			moveUp = !query.getCtx().isInnerJoinEntityItem(ei) && fields.length == 1;
			if(moveUp){
				// 没有分组，且只过滤本对象
				moveUp = query.getGroupByInfoList().size() == 0 && query.getCurFilterObjSet().size() == 1;
			}
			if(moveUp){
				// fields[0] is the only selected field; it must be the primary key's alias.
				PropertyField pkPropertyField = fields[0];
				String pkField = query.getDataEntityType().getPrimaryKey().getAlias();
				//3. 不是对象主键的字段不可以移上去
				if(pkField.equalsIgnoreCase(pkPropertyField.getField())){
					String pkPropertyFieldName = pkPropertyField.getParentFullName().toLowerCase();
					Set<String> filterPropertySet = getFilterPropertySet(query.getFullObjName(), query.getWhereFilter());
					//4. 没有条件或者只有主键条件
					moveUp = filterPropertySet.size() == 0 ||
							 filterPropertySet.size() == 1 && filterPropertySet.contains(pkPropertyFieldName);
					if(moveUp){
						// 没有排序或者只按主键排序
						Set<String> orderByPropertySet = getOrderByPropertySet(query.getOrderInfoList());
						moveUp = orderByPropertySet.size() == 0 ||
								 orderByPropertySet.size() == 1 && orderByPropertySet.contains(pkPropertyFieldName);
					}
					if(moveUp){
						if(!optimized.get()) optimized.set(true);

						QueryTreeNode parentNode = node.getParent();
						// Detached before the parent query is rebuilt so the rebuilt query no
						// longer involves this node.
						node.removeFromParent();

						String fkName = ei.joinProperty.getParentOriginProperty().getName();
						// The new field keeps the primary key's alias, so the output column name
						// stays the same after the move.
						PropertyField fkField = new PropertyField(ei.joinProperty.getParentEntityItem().getFullObjectName(), fkName, pkPropertyField.getAlias());
						if(!fkField.isInnerField()) ret.add(fkField);

						//三. 重建过滤条件: 1. 过滤条件的属性名 2. 过滤条件所属的对象名
						QFilter filter = query.getWhereFilter();
						// Every nested condition is renamed to the foreign-key property, and the
						// filter is re-keyed from this object to the parent object, ANDed with any
						// existing parent filter.
						if(filter != null){
							String filterProperty = fkField.getParentFullName();
							filter.__setProperty(filterProperty);
							for(QFilter.QFilterNest next : filter.getNests(true)){
								next.getFilter().__setProperty(filterProperty);
							}

							// 把条件挪到父对象上
							query.getAllWhereFilterMap().remove(query.getFullObjName());
							String parentFullObjectName = fkField.getFullObjectName();
							QFilter parentFilter = query.getAllWhereFilterMap().get(parentFullObjectName);
							if(parentFilter == null){
								parentFilter = filter;
							} else {
								parentFilter = parentFilter.and(filter);
							}
							query.getAllWhereFilterMap().put(parentFullObjectName, parentFilter);
						}

						// 四. 重建ORDER
						List<OrderByInfo> orderByList = query.getOrderInfoList();
						if(orderByList != null && orderByList.size() > 0){
							for(OrderByInfo orderBy : orderByList){
								// Orders on the primary key are switched to the foreign-key field
								// as well.
								orderBy.replaceWhenOneProperty(fkField);
							}
						}

						// 五. 重建父节点的查询
						parentNode.setQuery(parentNode.getQuery().optRebuild());
					}
				}
			}
		}

		//2. 不可以移上去，但可以合并子节点移上来的字段并减掉无关的内部字段
		if(!moveUp && ret.size() > 0){
			// Merge path: inner fields are dropped unless they are this node's primary key or the
			// foreign key of a remaining child, since those are needed for the join.
			PropertyField[] fields = node.getQuery().getSelectFields();
			String pkName = node.getQuery().getDataEntityType().getPrimaryKey().getName().toLowerCase();
			Set<String> subNodeFKNameSet = new HashSet<String>();
			for(QueryTreeNode subNode : node.getChildren()){
				// 得到FK字段名
				EntityItem ei = qo.allCtx.getEntityItem(subNode.getQuery().getFullObjName());
				String fkName = ei.joinProperty.getParentOriginProperty().getName();
				subNodeFKNameSet.add(fkName.toLowerCase());
			}

			List<PropertyField> removedInner = new ArrayList<PropertyField>();
			for(PropertyField field : fields){
				// 不是PK，不是子FK的内字段可以去掉
				if(field.isInnerField() && !(pkName.equals(field.getName().toLowerCase()) || subNodeFKNameSet.contains(field.getName().toLowerCase())))
					removedInner.add(field);
			}

			SingleQuery newQuery = node.getQuery().optMergeFields(ret, removedInner);
			node.setQuery(newQuery);
			// Cleared so the merged fields are not passed further up.
			ret.clear();
		}
		return ret;
	}

	/**
	 * Collects the top property and every nested one from getNests(true), lowercased, qualifying
	 * names without a dot, e.g. object "order" and property "id" give "order.id". A null filter
	 * yields an empty set.
	 */
	private Set<String> getFilterPropertySet(String fullObjName, QFilter filter){
		Set<String> propertySet = new HashSet<String>();
		if(filter != null){
			String pname = filter.getProperty();
			if(pname.indexOf('.') == -1) pname = fullObjName + '.' + pname;
			propertySet.add(pname.toLowerCase());
			for(QFilter.QFilterNest next : filter.getNests(true)){
				pname = next.getFilter().getProperty();
				if(pname.indexOf('.') == -1) pname = fullObjName + '.' + pname;
				propertySet.add(pname.toLowerCase());
			}
		}
		return propertySet;
	}

	/**
	 * All full property names used by the order list, lowercased; a null list yields an empty set.
	 */
	private Set<String> getOrderByPropertySet(List<OrderByInfo> orderList){
		Set<String> propertySet = new HashSet<String>();
		if(orderList != null){
			for(OrderByInfo oi : orderList){
				for(String fullPropertyName : oi.getPropertySegExpress().getFullPropertyNames()){
					propertySet.add(fullPropertyName.toLowerCase());
				}
			}
		}
		return propertySet;
	}


	// 权力下放: 从当前节点向子节点递归, 用父节点窥视到的外键值过滤子节点
	void queryWithRoleDown(String algoKey, QueryTreeNode node){

		// 0.1 已经窥视过的节点跳过自身处理
		PeekingDataSet pds = node.getPeekingDataSet();
		// Already-peeked nodes skip their own work but their children are still visited below.
		if(pds == null){
			// 0.2 施展成本权力的节点需要窥视
			boolean pendding = true;
			// Cost-role nodes are peeked even when no parent result narrows them.
			if(node.isCostRoleOn()){
				pendding = false;
			}

			// 0.3 父节点已窥视时, 用父的结果过滤自己
			PeekingDataSet parent_pds = node.getParent() == null? null : node.getParent().getPeekingDataSet();
			if(parent_pds != null){
				List<Row> filterRows = parent_pds.getPeekingRows();
				int fetchedFilterRowSize = filterRows.size();
				// Only a parent peek with at most the threshold rows is turned into a filter;
				// larger peeks leave the node pending.
				if(fetchedFilterRowSize <= qo.opt.getRoleOnCostThreshold()){
					pendding = false;

					//2.1 拿到父的fk字段名
					SingleQuery query = node.getQuery();
					EntityItem ei = query.getAllCtx().getEntityItem(query.getFullObjName());
					String fkName = ei.joinProperty.getParentOriginProperty().getName().toLowerCase();

					//2.2 拿到父在select字段的alias
					String fkAlias = null;
					// The parent must select the join's foreign key; a missing field or a field
					// with a null alias throws.
					for(PropertyField field : node.getParent().getQuery().getSelectFields()){
						if(field.getName().toLowerCase().equals(fkName)){
							fkAlias = field.getAlias();
							if(fkAlias == null) throw new RuntimeException(node.getParent().getQuery().getFullObjName() + "的属性" + field.getName() + "字段为空！");
							break;
						}
					}
					if(fkAlias == null){
						throw new RuntimeException(query.getFullObjName() + "#" + fkName + "关联对象的属性不在selectFields中:" + node.getParent().getQuery().getFullObjName() + "#" + Arrays.toString(node.getParent().getQuery().getSelectFields()));
					}

					//2.3 拿到值,并且去重
					Set<Object> fkValueSet = new HashSet<Object>(fetchedFilterRowSize);
					for(Iterator<Row> iter = filterRows.iterator(); iter.hasNext();){
						Row row = iter.next();
						Object fkValue = row.get(fkAlias);
						if(fkValue != null) fkValueSet.add(fkValue);
					}

					String pkName = query.getDataEntityType().getPrimaryKey().getName().toLowerCase();

					//2.4 搞出(pk in (fk值))的过滤条件
					String downFullName = query.getFullObjName();
					// The filter property drops the first segment of the object name, e.g.
					// "order.entry" with key "id" gives "entry.id", and "order" gives just "id".
					int dot = downFullName.indexOf('.');
					if(dot == -1){
						downFullName = pkName;
					} else{
						downFullName = downFullName.substring(dot + 1) + '.' + pkName;
					}
					QFilter addFilter = new QFilter(downFullName, "in", fkValueSet);
					QFilter filter = query.getWhereFilter();

					// 唯一的主键值为空值或0时, 标记为空查询
					boolean optimizedFakeFilter = false;

					//2.5 放在自己的条件上
					if(filter == null){
						filter = addFilter;
						// Only when the node had no filter of its own and one distinct value
						// remains: an empty string for String keys, or a value printing as "0" for
						// others, flags the query as empty.
						if(fkValueSet.size() == 1){
							Object pk = fkValueSet.iterator().next();
							if (pk == null) {
								optimizedFakeFilter = true;
							} else {
								Class<?> pkCls = query.getDataEntityType().getPrimaryKey().getPropertyType();
								if (pkCls == String.class) {
									optimizedFakeFilter = "".equals(pk);
								} else {
									optimizedFakeFilter = String.valueOf(0).equals(String.valueOf(pk));
								}
							}
						}
					} else{
						filter = filter.and(addFilter);
					}

					// optResetFilter returns a new query, so the empty flag is set on that one
					// before it is stored.
					query = query.optResetFilter(filter);
					query.setEmptyQuery(optimizedFakeFilter);
					node.setQuery(query);
				}
			}

			//3. 发挥了权力, 做一次窥视搜集自已的结果, 为下级下放权力起作用
			if(!pendding){
				// This node's peeked rows are what its children read at step 0.3.
				pds = node.getQuery().queryPeeking(algoKey, qo.opt.getRoleOnCostThreshold() + 1);
				node.setPeekingDataSet(pds);
			}
		}

		//4. 递归子结点
		for(QueryTreeNode subNode : node.getChildren()){
			queryWithRoleDown(algoKey, subNode);
		}
	}

	/**
	 * Climbs from a node to the root. At each unpeeked inner node, every peeked child with fewer
	 * than threshold rows adds a "child in (child primary keys)" filter, ANDed onto the parent,
	 * and a node that gained a filter is peeked itself.
	 */
	void queryWithRoleUp(String algoKey, QueryTreeNode parentNode){
		if (parentNode == null) return; //0. 已到顶
		List<QueryTreeNode> childrenNodes = parentNode.getChildren();
		if (childrenNodes.size() == 0) {
			// 叶子节点, 直接向上
			queryWithRoleUp(algoKey, parentNode.getParent());
			return;
		}

		//1.0 已经窥视过的节点跳过自身处理
		if(parentNode.getPeekingDataSet() == null){
			//1.1 父节点没有窥视集, 用子节点的窥视结果过滤
			boolean pending = true;
			SingleQuery parentQuery = parentNode.getQuery();
			for(QueryTreeNode childrenNode : childrenNodes){
				PeekingDataSet pds = childrenNode.getPeekingDataSet();
				if(pds == null) continue;

				List<Row> filterRows = pds.getPeekingRows();
				final int size = filterRows.size();
				if(size < qo.opt.getRoleOnCostThreshold()){
					pending = false;

					//1.1.b 能利用权力上推
					SingleQuery childrenQuery = childrenNode.getQuery();
					EntityItem ei = childrenQuery.getAllCtx().getEntityItem(childrenQuery.getFullObjName());
					String pkName = ei.entityType.getPrimaryKey().getName().toLowerCase();

					//2.1 拿到子主键在select字段的alias
					String pkAlias = null;
					// The child's primary-key column is found by matching select field names
					// against the key name.
					for(PropertyField field : childrenQuery.getSelectFields()){
						if(field.getName().toLowerCase().equals(pkName)){
							pkAlias = field.getAlias();
							break;
						}
					}

					//2.2 拿到值,并且去重
					Set<Object> pkValueSet = new HashSet<Object>(size);
					for(Iterator<Row> iter = filterRows.iterator(); iter.hasNext();){
						Row row = iter.next();
						Object fkValue = row.get(pkAlias);
						if(fkValue != null) pkValueSet.add(fkValue);
					}

					//2.3 搞出(pk in (list))的过滤条件
					String downFullName = childrenQuery.getFullObjName();
					// The property is the child object name without its first segment, e.g.
					// "order.entry" becomes "entry".
					int dot = downFullName.indexOf('.');
					if(dot != -1){
						downFullName = downFullName.substring(dot + 1);
					}
					QFilter addFilter = new QFilter(downFullName, "in", pkValueSet);
					QFilter filter = parentQuery.getWhereFilter();

					//2.5 放在父亲的条件上
					if(filter == null) filter = addFilter;
					else filter = filter.and(addFilter);
					parentQuery = parentQuery.optResetFilter(filter);
					parentNode.setQuery(parentQuery);
				}
			}

			//2.0 发挥了权力, 做一次窥视搜集自已的结果
			if(!pending){
				PeekingDataSet pds = parentNode.getQuery().queryPeeking(algoKey, qo.opt.getRoleOnCostThreshold() + 1);
				parentNode.setPeekingDataSet(pds);
			}
		}

		queryWithRoleUp(algoKey, parentNode.getParent());
	}


	/**
	 * Returns the node's data set from dsMap for leaves; otherwise hash-joins every child's fully
	 * joined data set onto it, so dsMap needs an entry for every node.
	 */
	DataSet joinAll(QueryTreeNode node, Map<QueryTreeNode, DataSet> dsMap){
		DataSet ds = dsMap.get(node);
		if(node.isLeaf()){
			return ds;
		} else{
			List<QueryTreeNode> children = node.getChildren();
			List<SingleQuery> childrenQuery = new ArrayList<SingleQuery>(children.size());
			List<DataSet> childrenDS = new ArrayList<DataSet>(children.size());
			for(QueryTreeNode child : children){
				childrenQuery.add(child.getQuery());
				childrenDS.add(joinAll(child, dsMap));
			}

			return ORMUtil.hashJoins(ds, node.getQuery(), node.getQuery().getSelectFieldAlias(), childrenDS, childrenQuery);
		}
	}


}
