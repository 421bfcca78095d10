/*
 * Division node whose operands are handled by BinaryArithmetic and compiled into a DivideCalc.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.DivideCalc;

public class Divide extends BinaryArithmetic {
	public Divide(Optional<NodeLocation> location, Expr left, Expr right) {
		super(location, left, right);
		// Operator symbol kept in the parent's field.
		operator = "/";
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitDivide(this, context);
	}

	@Override
	public Calc compile(CompileContext context) {
		// Child 0 (left) and child 1 (right) are passed in that order.
		return new DivideCalc(compileChild(context, 0), compileChild(context, 1));
	}
}
