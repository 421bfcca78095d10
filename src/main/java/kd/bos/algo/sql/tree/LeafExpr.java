/*
 * Base for expressions without children; it passes null children and null input types up to Expr.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

public abstract class LeafExpr extends Expr {

	public LeafExpr(Optional<NodeLocation> location) {
		super(location, (Expr[]) null, null);
	}

}
