/*
 * Equality comparison in which both sides accept any type; the compiled EqualsCalc receives left,
 * then right.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.EqualsCalc;

public class Equal extends BinaryComparison {

	public Equal(Optional<NodeLocation> location, Expr left, Expr right) {
		super(location, left, right, AnyType.instance, AnyType.instance);
		// Symbol the parent class uses for this operator.
		operator = "=";
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitEqual(this, context);
	}

	@Override
	public Calc compile(CompileContext context) {
		return new EqualsCalc(compileChild(context, 0), compileChild(context, 1));
	}
}
