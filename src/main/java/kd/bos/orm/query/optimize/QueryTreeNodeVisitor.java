package kd.bos.orm.query.optimize;

/**
 * <PRE>
 * <B>功能描述：</B>树节点访问器
 * </PRE>
 */
public interface QueryTreeNodeVisitor{

	/**
	 * 访问当前节点。
	 */
	void visit(QueryTreeNode root);
}
