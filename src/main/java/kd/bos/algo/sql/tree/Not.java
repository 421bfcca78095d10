/*
 * Models logical negation: the child must be a boolean input, the result is boolean, sql()
 * prefixes "NOT " to the child's text without adding parentheses, and compile() wraps the compiled
 * child in a NotCalc.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.NotCalc;

/**
 * NOT表达式
 */
public class Not extends UnaryExpr {

	public Not(Optional<NodeLocation> location, Expr child) {
		super(location, child, DataType.BooleanType);
	}

	@Override
	public String sql() {
		return "NOT " + children[0].sql();
	}

	@Override
	public DataType getDataType() {
		return DataType.BooleanType;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitNot(this, context);
	}

	@Override
	public Calc compile(CompileContext context) {
		return new NotCalc(compileChild(context, 0));
	}
	
}
