/*
 * Count aggregate that accepts a child of any type and always reports an integer result. Its SQL
 * text is COUNT(child), and visitors reach it through visitCountExpr.
 */
package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;

public class CountExpr extends AggExpr {

    public CountExpr(Optional<NodeLocation> location, Expr child) {
        super(location, child, "COUNT", AnyType.instance);
    }

    @Override
    public DataType getDataType() {
        return DataType.IntegerType;
    }
    
    @Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitCountExpr(this, context);
	}
}
