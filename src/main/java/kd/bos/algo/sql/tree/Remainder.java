/*
 * Models the remainder operation rendered with "%"; operand typing comes from BinaryArithmetic,
 * and compile() builds a RemainderCalc from the compiled left and right children, in that order.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.RemainderCalc;

/**
 * 取余表达式
 */
public class Remainder extends BinaryArithmetic {

	public Remainder(Optional<NodeLocation> location, Expr left, Expr right) {
		super(location, left, right);
		this.operator = "%";
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitRemainder(this, context);
	}

	@Override
	public Calc compile(CompileContext context) {
		return new RemainderCalc(compileChild(context, 0), compileChild(context, 1));
	}
	
}
