/*
 * Models the inequality comparison rendered with "<>": both sides take any type, the result type
 * is left to BinaryComparison, and compile() pairs the compiled left and right children in a
 * NotEqualsCalc.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.NotEqualsCalc;

public class NotEqual extends BinaryComparison {

	public NotEqual(Optional<NodeLocation> location, Expr left, Expr right) {
		super(location, left, right, AnyType.instance, AnyType.instance);
		this.operator = "<>";
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitNotEqual(this, context);
	}

	@Override
	public Calc compile(CompileContext context) {
		return new NotEqualsCalc(compileChild(context, 0), compileChild(context, 1));
	}
	
}
