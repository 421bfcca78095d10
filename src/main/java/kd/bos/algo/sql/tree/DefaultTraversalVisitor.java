/*
 * Visitor that walks a tree by passing each child of a node to process in order, then returning
 * null.
 */
package kd.bos.algo.sql.tree;

public class DefaultTraversalVisitor<R, C> implements AstVisitor<R, C> {

	@Override
	public R visitNode(Node node, C context) {
		for (Node child : node.getChildren()) {
			process(child, context);
		}
		return null;
	}

}
