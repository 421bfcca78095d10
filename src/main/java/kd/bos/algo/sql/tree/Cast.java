/*
 * Casts its child to a target type. The child may be of any type, and the cast is dropped at
 * compile time when the child already has that exact type.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CastCalc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public class Cast extends UnaryExpr {
	private DataType dataType;

	public Cast(Expr child, DataType dataType) {
		this(Optional.empty(), child, dataType);
	}

	public Cast(Optional<NodeLocation> location, Expr child, DataType dataType) {
		super(location, child, AnyType.instance);
		// A cast to DoubleType is stored as BigDecimalType, so sql and getDataType report the
		// decimal type instead.
		if (dataType.equals(DataType.DoubleType)) {
			dataType = DataType.BigDecimalType;
		}
		this.dataType = dataType;
	}

	@Override
	public String sql() {
		return "CAST(" + getChild().sql() + " as " + dataType.getName() + ")";
	}

	@Override
	public DataType getDataType() {
		return dataType;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitCast(this, context);
	}

	@Override
	public Calc compile(CompileContext context) {
		Calc child = compileChild(context, 0);
		// This is a reference comparison: when the child's type is the same instance, no CastCalc
		// is built and the child's Calc is returned as it is.
		if (getChild(0).getDataType() == dataType) {
			return child;
		}
		return new CastCalc(child, dataType);
	}
}
