/*
 * Models the STARTSWITH string test in function form: both operands are string inputs, the result
 * is boolean, and compile() builds a StartsWithCalc from the compiled first and second children.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.StartsWithCalc;

/**
 * STARTSWITH表达式
 */
public class StartsWith extends StringComparison {

	public StartsWith(Optional<NodeLocation> location, Expr left, Expr right) {
		super(location, left, right);
	}

	@Override
	public String sql() {
		// Rendered as a call built with joinChildrenSql rather than as infix, so this class never
		// sets the operator field.
		return "STARTSWITH(" + joinChildrenSql(children) + ")";
	}

	@Override
	public DataType getDataType() {
		return DataType.BooleanType;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return null;
	}

	@Override
	public Calc compile(CompileContext context) {
		return new StartsWithCalc(compileChild(context, 0), compileChild(context, 1));
	}
	
}
