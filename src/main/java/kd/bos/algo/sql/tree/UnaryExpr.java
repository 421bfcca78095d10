/*
 * Base for one-child expressions: the child and its expected input type go to Expr, and getChild
 * reads slot 0.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;

public abstract class UnaryExpr extends Expr {	

	public UnaryExpr(Optional<NodeLocation> location, Expr child, DataType inputType) {
		super(location, child, inputType);
	}

	public Expr getChild() {
		return children[0];
	}
}
