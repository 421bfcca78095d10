/*
 * Maximum aggregate named MAXP, taking a value and a second expression. It reports the second
 * expression's type and compiles to an array of both children. Its input check lets the value be
 * numeric or a date.
 */
package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;

public class MaxPExpr extends AggWithPropertyExpr {
    public MaxPExpr(Optional<NodeLocation> location, Expr expr, Expr propertyExpr) {
        super(location, expr, propertyExpr, "MAXP", NumericType.instance);
    }
    
    @Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitMaxPExpr(this, context);
	}
    
    /**
     * Only the aggregated value, child 0, is checked; it must be numeric or a date, while the
     * second expression may be of any type.
     */
    @Override
    public void checkInputTypes() {
    	Expr child = super.getChild(0);
    	if(child == null) {
    		throw AlgoException.create(sql() + " argument can't be null, but null found.");
    	}
    	DataType dataType = child.getDataType();
    	if( !DataType.DateType.acceptsType(dataType) && !NumericType.instance.acceptsType(dataType)) {
    		throw AlgoException.create(sql() + " DataType not compatible, %s should be %s, but %s found.",child.sql(),"Numeric or Date/Timestamp",dataType);
    	}
    }
}
