/*
 * One rewrite step for an expression node, returning a replacement or the node itself.
 */
package kd.bos.algo.sql.resolve;

import kd.bos.algo.sql.tree.Expr;

public interface Resolver {
    Expr resolve(Expr expr);
}
