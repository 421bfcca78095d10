/*
 * Base class for visitors of g expression trees: visitExpr forwards every generic Expr node to
 * defaultVisit, which each subclass must implement.
 */
package kd.bos.orm.query.oql.g.visitor;

import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.Expr;

/**
 * g解析树的访问者基类：未单独处理的表达式都落到 defaultVisit。
 */
public abstract class ExprVisitor<T> implements AstVisitor<T, Object> {

	public abstract T defaultVisit(Expr exp, Object context);

	@Override
	public T visitExpr(Expr node, Object context) {
		return defaultVisit(node, context);
	}
}
