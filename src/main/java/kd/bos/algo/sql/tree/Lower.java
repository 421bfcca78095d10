/*
 * Models LOWER(x): the child is taken as a string input, the node reports a string result, sql()
 * renders LOWER(child), and compile() wraps the compiled child in a LowerCalc.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.LowerCalc;

public class Lower extends UnaryExpr {

	public Lower(Optional<NodeLocation> location, Expr child) {
		super(location, child, DataType.StringType);
	}

	@Override
	public String sql() {
		return "LOWER(" + children[0].sql() + ")";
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
		return new LowerCalc(compileChild(context, 0));
	}
	
}
