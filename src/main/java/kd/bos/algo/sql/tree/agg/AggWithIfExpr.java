/*
 * Base for aggregates with a condition. The first child is the value to aggregate, with an input
 * type set by the subclass, and the second is the condition, whose input type is boolean.
 * Compiling pairs the two compiled children, in that order, in an AggWithIfCalc. The SQL text
 * lists both, e.g. COUNTIF(x , y > 0).
 */
package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.BinaryExpr;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;
import kd.bos.algo.sql.tree.calc.AggWithIfCalc;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public abstract class AggWithIfExpr extends BinaryExpr implements IAgg {
	private String func;

    public AggWithIfExpr(Optional<NodeLocation> location, Expr expr, Expr ifExpr, String func, DataType inputType) {
        super(location, expr, ifExpr, inputType, AnyType.BooleanType);
        this.func = func;
    }

    @Override
    public DataType getDataType() {
        // Defaults to the condition's type; the subclasses shown override it with their own result
        // type.
        return this.children[1].getDataType();
    }

    @Override
    public String sql() {
    	return this.func+ "(" + this.children[0].sql()+" , "+this.children[1].sql() + ")";
    }
    
    @Override
    public String getFunc() {
        return this.func;
    }
    
    @Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return null;
	}

	@Override
	public Calc compile(CompileContext context) {
		return new AggWithIfCalc(compileChild(context, 0), compileChild(context, 1));
	}
}
