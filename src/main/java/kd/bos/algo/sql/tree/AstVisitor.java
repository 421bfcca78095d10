package kd.bos.algo.sql.tree;

/**
 * Visitor over the whole tree: expressions and statements.
 */
public interface AstVisitor<R, C> extends AstExprVisitor<R, C>, AstStatementVisitor<R, C> {

	default R process(Node node, C context) {
		return node.accept(this, context);
	}
}
