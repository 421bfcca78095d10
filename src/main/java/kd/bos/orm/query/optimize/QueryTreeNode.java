/*
 * Wraps one SingleQuery per node in a parent/child tree built from a query array. The first query
 * is the root, and each later query hangs under the node of its nearest non-entry ancestor object.
 * Nodes also carry optimizer state: primary-key and cost role flags, a basedata flag, and a peeked
 * data set. Replacing the query recomputes the basedata flag. The children list is returned
 * directly and edited by callers.
 */
package kd.bos.orm.query.optimize;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.PeekingDataSet;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.multi.SingleQuery;

/**
 * <PRE>
 * <B>功能描述：</B>查询树节点，包装SingleQuery。
 * 改变SingleQuery只能重置为一个新的引用。
 * </PRE>
 */
public class QueryTreeNode{
	private SingleQuery query;
	private QueryTreeNode parent;
	private List<QueryTreeNode> children = new ArrayList<QueryTreeNode>();

	private boolean canRoleOnCostWithoutFilter; // 基础数据不带条件也可施展权力
	private boolean pkRoleOn; // 主键过滤
	private boolean costRoleOn; // 最优点

	private PeekingDataSet peekingDataSet; // 节点的窥视集


	/**
	 * Queries are attached in array order, so each one's parent must already be in the tree or a
	 * RuntimeException is thrown; the array must not be empty.
	 */
	public static QueryTreeNode create(SingleQuery[] queries){
		QueryTreeNode root = new QueryTreeNode(queries[0]);
		for(int i = 1, n = queries.length; i < n; i++){
			root.addNode(new QueryTreeNode(queries[i]));
		}
		return root;
	}

	private QueryTreeNode(SingleQuery query){
		setQuery(query);
	}

	void setQuery(SingleQuery query){
		this.query = query;
		// Recomputed on every replacement, overwriting any value given to
		// setCanRoleOnCostWithoutFilter.
		this.canRoleOnCostWithoutFilter = ORMConfiguration.isBasedata(query.getDataEntityType());
	}

	// 以第一个查询为根, 把节点挂到它的父节点下
	private void addNode(QueryTreeNode node){
		QContext allCtx = node.getQuery().getAllCtx();
		if(!addNode(node, this, allCtx)){
			throw new RuntimeException("当前节点" + node.getQuery().getFullObjName() + "找不到父节点。");
		}
	}

	/**
	 * Strips trailing dot segments until an entity item exists and is not an entry type. For
	 * example, "order.entry.sub", with "order.entry" an entry, resolves to "order". The node
	 * attaches here on a match, or when the name had no dot and that entity joins to this root;
	 * otherwise each subtree is tried in turn.
	 */
	private boolean addNode(QueryTreeNode node, QueryTreeNode root, QContext allCtx){
		//0. --------- current node
		String rootName = root.getQuery().getFullObjName();

		//1. --------- lift up current node
		String name = node.getQuery().getFullObjName();
		String pname = name;
		boolean anotherRoot = false;

		//2. ---------- 向上找到非分录的父对象
		EntityItem ei;
		do{
			int dot = pname.lastIndexOf('.');
			if(dot != -1){
				pname = pname.substring(0, dot);
			} else{
				anotherRoot = true;
			}
			ei = allCtx.getEntityItem(pname);
		} while(ei == null || ORMConfiguration.isEntryEntityType(ei.entityType));

		if(!rootName.equals(pname) && !(anotherRoot && allCtx.getEntityItem(pname).joinProperty.getParentEntityItem().getFullObjectName().equals(rootName))){
			for(QueryTreeNode sub : root.getChildren()){
				if(addNode(node, sub, allCtx)) return true;//3. 不是当前根的子, 走到子再添加
			}
			return false;
		}
		root.getChildren().add(node);
		node.parent = root;
		return true;//4. 放在根节点后,直接退出
	}

	public boolean isLeaf(){
		return children.size() == 0;
	}

	public SingleQuery getQuery(){
		return query;
	}

	public List<QueryTreeNode> getChildren(){
		return children;
	}

	public QueryTreeNode getParent(){
		return parent;
	}

	public boolean canRoleOnCostWithoutFilter(){
		return canRoleOnCostWithoutFilter;
	}

	public void setCanRoleOnCostWithoutFilter(boolean canRoleOnCostWithoutFilter){
		this.canRoleOnCostWithoutFilter = canRoleOnCostWithoutFilter;
	}

	/**
	 * Pre-order: this node's query first, then each child subtree in list order.
	 */
	public SingleQuery[] toQueries(){
		List<SingleQuery> ret = new ArrayList<SingleQuery>(1 + children.size());
		ret.add(query);
		for(QueryTreeNode node : children){
			for(SingleQuery q : node.toQueries()){
				ret.add(q);
			}
		}
		return ret.toArray(new SingleQuery[ret.size()]);
	}

	public void accept(QueryTreeNodeVisitor visitor){
		visitor.visit(this);
	}

	public void removeFromParent(){
		if(parent != null){
			parent.getChildren().remove(this);
			parent = null;
		}
	}

	public void addToParent(QueryTreeNode parent){
		parent.getChildren().add(this);
		this.parent = parent;
	}

	@Override
	public String toString(){
		return query.toString();
	}

	public boolean isCostRoleOn(){
		return costRoleOn;
	}

	public void setCostRoleOn(boolean costRoleOn){
		this.costRoleOn = costRoleOn;
	}

	public boolean isPkRoleOn(){
		return pkRoleOn;
	}

	public void setPkRoleOn(boolean pkRoleOn){
		this.pkRoleOn = pkRoleOn;
	}

	public PeekingDataSet getPeekingDataSet(){
		return peekingDataSet;
	}

	public void setPeekingDataSet(PeekingDataSet peekingDataSet){
		this.peekingDataSet = peekingDataSet;
	}
}
