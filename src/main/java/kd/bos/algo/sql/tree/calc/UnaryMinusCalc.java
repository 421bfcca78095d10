/*
 * Applies unary minus to the value its child calc returns for the pair of rows.
 */
package kd.bos.algo.sql.tree.calc;

import java.math.BigDecimal;

import kd.bos.algo.AlgoException;
import kd.bos.algo.RowFeature;

/**
 * Negates a number keeping its class; null stays null.
 */
public final class UnaryMinusCalc implements Calc {
	private Calc child;

	public UnaryMinusCalc(Calc child) {
		this.child = child;
	}

	@Override
	public Object execute(RowFeature row1, RowFeature row2) {
		Object v = child.execute(row1, row2);
		if (v == null) {
			return null;
		} else if (v instanceof Integer) {
			// Integer.MIN_VALUE negates to itself, because int negation wraps around.
			return -((Integer) v);
		} else if (v instanceof Long) {
			return -((Long) v);
		} else if (v instanceof Double) {
			return -((Double) v);
		} else if (v instanceof BigDecimal) {
			return ((BigDecimal) v).negate();
		} else if (v instanceof Number) {
			// Any other Number class, such as Short or Float, comes back as a Double; Short 5, for
			// example, gives -5.0.
			return -((Number) v).doubleValue();
		}
		throw new AlgoException("Unary minus only support Number, but " + v.getClass() + " found.");
	}
}
