/*
 * Defines the PreRowValue function, which FormulaFuncFactory registers ahead of its whitelist, and
 * maps each call to an expression according to its argument count and kind.
 */
package kd.bos.algo.sql.tree.func;

import kd.bos.algo.AlgoException;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.PreRowValueExpr;
import kd.bos.algo.sql.tree.PreRowValueSelfExpr;
import kd.bos.algo.sql.tree.UnresolvedAttribute;
import kd.bos.algo.sql.tree.bind.ColumnRef;

/**
 * PreRowValue. <br>
 */
public class PreRowValueFuncDef implements FuncDef {

	public String getName() {
		return "PreRowValue";
	}

	/**
	 * Zero arguments yields PreRowValueSelfExpr. One bound ColumnRef keeps that column's type. One
	 * UnresolvedAttribute is typed AnyType. Any other single argument, or more than one, throws
	 * AlgoException.
	 */
	public Expr createExpr(Expr[] children) {

		if (children.length > 1) {
			throw new AlgoException("PreRowValue only support 0 or 1 parameters. PreRowValue() or PreRowValue(field)");
		} else if (children.length == 1) {
			if (children[0] instanceof ColumnRef) {
				return new PreRowValueExpr(children[0], children[0].getDataType());
			} else if (children[0] instanceof UnresolvedAttribute) {
				return new PreRowValueExpr(children[0], AnyType.instance);
			} else {
				throw new AlgoException("PreRowValue(field) only support field parameter.");
			}
		} else {
			return new PreRowValueSelfExpr();
		}
	}
}
