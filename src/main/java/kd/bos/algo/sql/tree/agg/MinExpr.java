/*
 * Minimum aggregate named MIN, reporting its child's type. Its input check widens the numeric
 * input type given to the base constructor, so date values are accepted as well as numbers.
 */
package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;

public class MinExpr extends AggExpr {
    public MinExpr(Optional<NodeLocation> location, Expr child) {
        super(location, child, "MIN", NumericType.instance);
    }
    
    @Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitMinExpr(this, context);
	}  
    
    /**
     * Throws if the child is missing. Also throws a type error naming the child's SQL and its
     * actual type when neither the date type nor the numeric type accepts it.
     */
    @Override
    public void checkInputTypes() {
    	Expr child = super.getChild();
    	if(child == null) {
    		throw AlgoException.create(sql() + " argument can't be null, but null found.");
    	}
    	DataType dataType = child.getDataType();
    	if( !DataType.DateType.acceptsType(dataType) && !NumericType.instance.acceptsType(dataType)) {
    		throw AlgoException.create(sql() + " DataType not compatible, %s should be %s, but %s found.",child.sql(),"Numeric or Date/Timestamp",dataType);
    	}
    }
}
