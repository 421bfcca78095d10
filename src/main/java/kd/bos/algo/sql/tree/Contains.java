/*
 * Boolean string comparison between a left and a right expression, compiled into a ContainsCalc.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.ContainsCalc;

public class Contains extends StringComparison {

	public Contains(Optional<NodeLocation> location, Expr left, Expr right) {
		super(location, left, right);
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
		// Left is child 0 and right is child 1; the first compileChild call also type-checks both
		// children.
		return new ContainsCalc(compileChild(context, 0), compileChild(context, 1));
	}
}
