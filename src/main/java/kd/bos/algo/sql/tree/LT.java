/*
 * Models the less-than comparison: both sides accept any type, the node reports a boolean and
 * renders with the "<" operator. compile() builds an LTCalc from the compiled left and right
 * children, in that order.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.LTCalc;

public class LT extends BinaryComparison {

	public LT(Optional<NodeLocation> location, Expr left, Expr right) {
		super(location, left, right, AnyType.instance, AnyType.instance);
		this.operator = "<";
	}

	@Override
	public DataType getDataType() {
		return DataType.BooleanType;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitLT(this, context);
	}

	@Override
	public Calc compile(CompileContext context) {
		return new LTCalc(compileChild(context, 0), compileChild(context, 1));
	}
	
}
