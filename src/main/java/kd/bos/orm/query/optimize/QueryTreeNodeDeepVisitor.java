/*
 * Post-order visitor: every child subtree is visited before deepFirstVisit runs on the node
 * itself.
 */
package kd.bos.orm.query.optimize;

import java.util.ArrayList;

/**
 * <PRE>
 * <B>功能描述：</B>当前节点在所有自身子节点返回之后再执行visit
 * </PRE>
 */
public abstract class QueryTreeNodeDeepVisitor implements QueryTreeNodeVisitor{

	public void visit(QueryTreeNode root){ // root 可能已经不是树根了
		if(root.getChildren().size() > 0){
			// Copy lets deepFirstVisit detach nodes during the loop.
			for(QueryTreeNode node : new ArrayList<QueryTreeNode>(root.getChildren())){
				node.accept(this);
			}
		}
		deepFirstVisit(root);
	}

	abstract protected void deepFirstVisit(QueryTreeNode root);
}
