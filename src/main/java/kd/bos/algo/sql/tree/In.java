/*
 * Membership test in which the tested value and the candidate list share one child array with the
 * value first, every slot typed as AnyType. sql prints the infix IN form, and compile hands every
 * compiled child, value first, to InCalc. The result type is always BooleanType.
 */
package kd.bos.algo.sql.tree;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.InCalc;
import kd.bos.algo.util.AlgoUtil;

public class In extends Expr {

	public In(Optional<NodeLocation> location, Expr value, Expr[] list) {
		// Two list items give three children and three AnyType slots.
		super(location, concatExprs(value, list), repeatDataTypes(AnyType.instance, list.length + 1));
	}

	@Override
	public String sql() {
		StringBuilder listSql = new StringBuilder();
		// Starts at 1 to skip the tested value, and commas go only between items, e.g. x IN (1,2).
		for (int i = 1; i < children.length; i++) {
			if (i > 1)
				listSql.append(",");
			listSql.append(children[i].sql());
		}
		return children[0].sql() + " IN (" + listSql + ")";
	}

	private boolean inArray(Object v, Object array) {
		int len = Array.getLength(array);
		for (int i = 0; i < len; i++) {
			Object o = Array.get(array, i);
			if (AlgoUtil.equal(v, o)) {
				return true;
			}
		}
		return false;
	}

	private boolean inCollection(Object v, Collection<Object> set) {
		for (Object o : set) {
			if (AlgoUtil.equal(v, o)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public DataType getDataType() {
		return DataType.BooleanType;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitIn(this, context);
	}

	@Override
	public Calc compile(CompileContext context) {
		// A null child leaves a null slot in the array passed to InCalc.
		return new InCalc(this.compileChildren(context));
	}
}
