/*
 * Conditional count under the name COUNTIF. The counted child may be of any type and the condition
 * is given a boolean input type, and the result is reported as an integer.
 */
package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;

public class CountIfExpr extends AggWithIfExpr implements IAgg{

    public CountIfExpr(Optional<NodeLocation> location, Expr expr, Expr ifExpr) {
        super(location, expr, ifExpr, "COUNTIF", AnyType.instance);
    }

    @Override
    public DataType getDataType() {
        return DataType.IntegerType;
    }

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return null;
	}
}
