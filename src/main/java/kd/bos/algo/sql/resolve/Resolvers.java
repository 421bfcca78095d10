/*
 * Convenience entry that has the expression apply the given resolvers to itself.
 */
package kd.bos.algo.sql.resolve;

import kd.bos.algo.sql.tree.Expr;

public class Resolvers {
	public static Expr resolve(Expr expr, Resolver... resolvers) {
		return expr.resolve(resolvers);
	}
}
