/*
 * Orders a query tree's nodes. A TreeMap keyed by full object name gives the default order, sorted
 * by name. A comma-separated custom string puts the named nodes first, in the given order,
 * followed by the rest in name order. effect() reports whether the ordering applies.
 */
package kd.bos.orm.query.optimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * <PRE>
 * <B>功能描述：</B>逻辑排序对象
 * </PRE>
 */
class QueryOrders {
	
	private boolean effect;
	private List<QueryTreeNode> orderList;
	
	static QueryOrders customerOrders(String queryOrders, QueryTreeNode root) {
		return new QueryOrders(queryOrders, root);
	}
	
	static QueryOrders defaultOrders(QueryTreeNode root) {
		return new QueryOrders(root);
	}
	
	private QueryOrders(QueryTreeNode root) {
		effect = true;
		Map<String, QueryTreeNode> map = toTreeMap(root);
		orderList = new ArrayList<QueryTreeNode>(map.size());
		for (String key : map.keySet()) {
			orderList.add(map.get(key));
		}
	}
	
	private QueryOrders(String queryOrders, QueryTreeNode root) {
		
		// A null string leaves orderList null and the ordering off.
		if(queryOrders == null) {
			this.effect = false;
			return;
		}
		
		// Only the whole string is trimmed and lowercased, so " b" after a comma or a key with
		// capitals finds no node. For example, "b,a" over nodes a, b and c gives [b, a, c].
		queryOrders = queryOrders.trim().toLowerCase();
		Map<String, QueryTreeNode> map = toTreeMap(root);
		orderList = new ArrayList<QueryTreeNode>(map.size());
		
		String[] orders = queryOrders.split(",");
		for (String order : orders) {
			QueryTreeNode node = map.get(order);
			if(node != null) {
				orderList.add(node);
				// Removal means a repeated name is taken once and is not appended again below.
				map.remove(order);
			}
		}
		
		// If no name matched, the ordering is off.
		if(orderList.isEmpty()) {
			this.effect = false;
			return;
		}
		
		this.effect = true;
		for (String key : map.keySet()) {
			orderList.add(map.get(key));
		}
	}

	/**
	 * Visits every node; a repeated full object name keeps the later node.
	 */
	private Map<String, QueryTreeNode> toTreeMap(QueryTreeNode root){
		final Map<String, QueryTreeNode> map = new TreeMap<String, QueryTreeNode>();
		root.accept(new QueryTreeNodeVisitor(){

			public void visit(QueryTreeNode node){
				map.put(node.getQuery().getFullObjName(), node);
				for(QueryTreeNode subNode : node.getChildren()){
					subNode.accept(this);
				}
			}
		});
		return map;
	}
	
	public List<QueryTreeNode> getOrderQueryTreeNode(){
		return this.orderList;
	}
	
	public boolean effect() {
		return effect;
	}
	
}
