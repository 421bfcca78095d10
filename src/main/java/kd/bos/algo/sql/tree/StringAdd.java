/*
 * Models string concatenation with the "||" operator: both operands are string inputs, the result
 * is a string, and compile() joins the compiled left and right children in a StringAddCalc.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.StringAddCalc;

/**
 * 字符串拼接
 */
public class StringAdd extends BinaryOperator {

	public StringAdd(Optional<NodeLocation> location, Expr left, Expr right) {
		super(location, left, right, DataType.StringType, DataType.StringType);
		this.operator = "||";
	}

	@Override
	public DataType getDataType() {
		return DataType.StringType;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitStringAdd(this, context);
	}

	@Override
	public Calc compile(CompileContext context) {
		return new StringAddCalc(compileChild(context, 0), compileChild(context, 1));
	}
	
}
