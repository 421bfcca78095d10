/*
 * Models numeric negation: the child must be a numeric input, sql() prefixes "-" to the child's
 * text, and compile() wraps the compiled child in a UnaryMinusCalc.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.UnaryMinusCalc;

public class UnaryMinus extends UnaryExpr {

	public UnaryMinus(Optional<NodeLocation> location, Expr child) {
		super(location, child, NumericType.instance);
	}

	@Override
	public String sql() {
		return "-" + children[0].sql();
	}

	@Override
	public DataType getDataType() {
		// The result keeps the child's type, so negating an IntegerType child yields IntegerType
		// and a DoubleType child yields DoubleType.
		return children[0].getDataType();
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitUnaryMinus(this, context);
	}

	@Override
	public Calc compile(CompileContext context) {
		return new UnaryMinusCalc(compileChild(context, 0));
	}
	
}
