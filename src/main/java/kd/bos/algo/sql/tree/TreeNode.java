/*
 * Separate abstract tree type with array children and a visitor hook that returns a TreeNode.
 */
package kd.bos.algo.sql.tree;

public abstract class TreeNode {
	
	public abstract TreeNode[] getChildren();
	
	public abstract TreeNode accept(AstVisitor visitor);

}
