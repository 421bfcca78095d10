/*
 * Concatenates its children as strings; each child is checked against StringType, and the compiled
 * children go to ConcatCalc in order.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.ConcatCalc;

public class Concat extends Expr {

	public Concat(Optional<NodeLocation> location, Expr[] children) {
		// A null child array gives null input types, since repeatDataTypes returns null for a
		// count of zero.
		super(location, children, repeatDataTypes(DataType.StringType, children == null ? 0 : children.length));
	}

	@Override
	public String sql() {
		// Children are joined with commas, e.g. CONCAT(a,b).
		return "CONCAT(" + joinChildrenSql(children) + ")";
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
		return new ConcatCalc(this.compileChildren(context));
	}
}
