/*
 * A named function that builds an expression node from argument expressions.
 */
package kd.bos.algo.sql.tree.func;

import kd.bos.algo.sql.tree.Expr;

/**
 * FuncDef. <br>
 */
public interface FuncDef {
	String getName();
	Expr createExpr(Expr[] children);
}
