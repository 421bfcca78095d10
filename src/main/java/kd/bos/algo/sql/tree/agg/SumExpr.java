/*
 * Sum aggregate named SUM over a numeric child. It keeps the base behaviour of reporting the
 * child's own type, so a sum of integers reports integer.
 */
package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;

public class SumExpr extends AggExpr {
   
    public SumExpr(Optional<NodeLocation> location, Expr child) {
       super(location, child, "SUM", NumericType.instance);
    }

    @Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitSumExpr(this, context);
	}
}
