/*
 * Average aggregate over a numeric child. The result is reported as BigDecimal whatever the
 * child's numeric type, and the SQL text is AVG(child).
 */
package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;

public class AvgExpr extends AggExpr {
 
    public AvgExpr(Optional<NodeLocation> location, Expr child) {
        super(location, child, "AVG", NumericType.instance);
    }

    @Override
    public DataType getDataType() {
        return DataType.BigDecimalType;
    }
    
    @Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitAvgExpr(this, context);
	}
}
