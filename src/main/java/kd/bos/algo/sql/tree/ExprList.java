/*
 * Groups child expressions into one list node, where each element takes any type. Its SQL is the
 * joined SQL of its children, it compiles to an ArrayCalc built from the compiled children, and
 * visitors reach it through visitExprList.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.ArrayCalc;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public class ExprList extends Expr {

	/**
	 * Each element accepts any type. A null array gives null inputTypes.
	 */
	public ExprList(Optional<NodeLocation> location, Expr[] children) {
		super(location, children, children != null && children.length == 0 ? new DataType[0]
				: repeatDataTypes(AnyType.instance, children == null ? 0 : children.length));
	}

	@Override
	public String sql() {
		return joinChildrenSql(children);
	}

	@Override
	public DataType getDataType() {
		// The list reports no data type of its own, so callers get null here.
		return null;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitExprList(this, context);
	}

	@Override
	public Calc compile(CompileContext context) {
		return new ArrayCalc(this.compileChildren(context));
	}
}
