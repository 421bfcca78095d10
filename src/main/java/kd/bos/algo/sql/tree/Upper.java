/*
 * Converts its single child's value to upper case. The child is given string as its input type,
 * the result is always reported as a string, and compiling wraps the compiled child in an
 * UpperCalc. Its SQL text is UPPER(child).
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.UpperCalc;

public class Upper extends UnaryExpr {

	public Upper(Optional<NodeLocation> location, Expr child) {
		super(location, child, DataType.StringType);
	}

	@Override
	public String sql() {
		return "UPPER(" + children[0].sql() + ")";
	}

	@Override
	public DataType getDataType() {
		return DataType.StringType;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return null;
	}

	@Override
	public Calc compile(CompileContext context) {
		return new UpperCalc(compileChild(context, 0));
	}
}
