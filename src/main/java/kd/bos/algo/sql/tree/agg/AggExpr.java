/*
 * Base for single-argument aggregates. It stores the function name used in the SQL text and
 * reports the child's type unless a subclass overrides it. Compiling returns only the child's
 * calculation, so the aggregate step is not part of the compiled result.
 */
package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;
import kd.bos.algo.sql.tree.UnaryExpr;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public abstract class AggExpr extends UnaryExpr implements IAgg{
    private String func;
    public AggExpr(Optional<NodeLocation> location, Expr child, String func, DataType inputType) {
       super(location, child, inputType);
       this.func = func;
    }

    @Override
    public DataType getDataType() {
        return this.children[0].getDataType();
    }

    @Override
    public String sql() {
    	// E.g. func SUM with child amount gives SUM(amount).
    	return this.func+ "(" + this.children[0].sql() + ")";
    }
    
    @Override
    public String getFunc() {
    	return this.func;
    }
    
    @Override
	public Calc compile(CompileContext context) {
		return this.children[0].compile(context);
	}

}
