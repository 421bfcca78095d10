/*
 * Conditional average under the name AVGIF. The value child is given a numeric input type and the
 * condition a boolean one, and the result is reported as BigDecimal.
 */
package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;

public class AvgIfExpr extends AggWithIfExpr implements IAgg{
 
    public AvgIfExpr(Optional<NodeLocation> location, Expr expr, Expr ifExpr) {
        super(location, expr,  ifExpr,"AVGIF", NumericType.instance);
    }

    @Override
    public DataType getDataType() {
        return DataType.BigDecimalType;
    }

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return null;
	}
}
