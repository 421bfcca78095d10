/*
 * Stands for PreRowValue(column): the child names a column, and compile() looks that name up in
 * the compile context's rowMeta2 to build a RightColumnCalc that reads the field at the found
 * index.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.bind.ColumnRef;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.RightColumnCalc;

public class PreRowValueExpr extends UnaryExpr {
	
	public static final String KEY = "$PreRowValue$";

	public PreRowValueExpr(Expr child, DataType inputType) {
		this(Optional.empty(), child, inputType);
	}

	public PreRowValueExpr(Optional<NodeLocation> location, Expr child, DataType inputType) {
		super(location, child, inputType);
	}

	@Override
	public DataType getDataType() {
		// Before binding the child is an UnresolvedAttribute with no known type, so AnyType is
		// reported; once the child is bound, the node takes the child's own type.
		if (getChild() instanceof UnresolvedAttribute) {
			return AnyType.instance;
		}
		return getChild().getDataType();
	}

	@Override
	public String sql() {
		return "PreRowValue(" + getChild().sql() + ")";
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return null;
	}

	@Override
	public Calc compile(CompileContext context) {
		Expr expr = getChild();
		String field;
		// A bound ColumnRef supplies its name and an unbound attribute supplies its SQL text; any
		// other child, such as an arithmetic expression, stops compilation with an AlgoException.
		if (expr instanceof ColumnRef) {
			field = ((ColumnRef) expr).getName();
		} else if ((expr instanceof UnresolvedAttribute)) {
			field = ((UnresolvedAttribute) expr).sql();
		} else {
			throw new AlgoException("Not support PreRowValue(" + expr.toString() + ")");
		}
		int index = context.rowMeta2.getFieldIndex(field);
		return new RightColumnCalc(index);
	}

}
