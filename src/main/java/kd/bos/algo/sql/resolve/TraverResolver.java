package kd.bos.algo.sql.resolve;

import kd.bos.algo.sql.tree.Expr;

/**
 * Post-order walk: every child is resolved, and replaced when its resolver returns another node,
 * before the node itself.
 */
public abstract class TraverResolver implements Resolver {

	@Override
	public Expr resolve(Expr expr) {
		if (expr == null)
			return null;
		for (int i = 0; i < expr.getChildrenCount(); i++) {
			Expr child = expr.getChild(i);
			Expr resolved = resolve(child);
			if (resolved != child) {
				expr.replaceChild(i, resolved);
			}
		}
		return resolveSelf(expr);
	}

	protected abstract Expr resolveSelf(Expr expr);
}
