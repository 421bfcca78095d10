/*
 * Models logical OR over two boolean inputs with a boolean result; compile() builds an OrCalc from
 * the compiled left and right children, in that order.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.OrCalc;

/**
 * OR表达式
 */
public class Or extends BinaryOperator {

	public Or(Optional<NodeLocation> location, Expr left, Expr right) {
		super(location, left, right, DataType.BooleanType, DataType.BooleanType);
		// The operator string carries its own surrounding spaces, unlike "<" or "||" in the
		// sibling nodes.
		this.operator = " OR ";
	}

	@Override
	public DataType getDataType() {
		return DataType.BooleanType;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitOr(this, context);
	}

	@Override
	public Calc compile(CompileContext context) {
		return new OrCalc(compileChild(context, 0), compileChild(context, 1));
	}
	
}
