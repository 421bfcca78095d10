/*
 * Models multiplication rendered with "*"; operand typing comes from BinaryArithmetic, and
 * compile() builds a MultiplyCalc from the compiled left and right children.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.MultiplyCalc;

public class Multiply extends BinaryArithmetic {

	public Multiply(Optional<NodeLocation> location, Expr left, Expr right) {
		super(location, left, right);
		this.operator = "*";
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitMultiply(this, context);
	}

	@Override
	public Calc compile(CompileContext context) {
		return new MultiplyCalc(compileChild(context, 0), compileChild(context, 1));
	}
	
}
