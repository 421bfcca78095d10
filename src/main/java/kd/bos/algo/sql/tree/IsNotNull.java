/*
 * Null test on a single child of any type, printed as a postfix IS NOT NULL and compiled into an
 * IsNotNullCalc; its type is always BooleanType.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.IsNotNullCalc;

public class IsNotNull extends UnaryExpr {

	public IsNotNull(Optional<NodeLocation> location, Expr child) {
		super(location, child, AnyType.instance);
	}

	@Override
	public String sql() {
		// Postfix form, e.g. a IS NOT NULL.
		return children[0].sql() + " IS NOT NULL";
	}

	@Override
	public DataType getDataType() {
		return DataType.BooleanType;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitIsNotNull(this, context);
	}

	@Override
	public Calc compile(CompileContext context) {
		// The first compileChild call also checks the child against AnyType.
		return new IsNotNullCalc(compileChild(context, 0));
	}
}
