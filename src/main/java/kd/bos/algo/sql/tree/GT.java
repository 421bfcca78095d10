/*
 * Greater-than comparison whose sides accept any type; the result is always BooleanType, and it
 * compiles into a GTCalc with left, then right.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.GTCalc;

public class GT extends BinaryComparison {

	public GT(Optional<NodeLocation> location, Expr left, Expr right) {
		super(location, left, right, AnyType.instance, AnyType.instance);
		// Symbol the parent class uses for this operator.
		operator = ">";
	}

	@Override
	public DataType getDataType() {
		// Overrides the type to BooleanType whatever the operand types are.
		return DataType.BooleanType;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitGT(this, context);
	}

	@Override
	public Calc compile(CompileContext context) {
		return new GTCalc(compileChild(context, 0), compileChild(context, 1));
	}
}
