/*
 * Absolute value of a child calc's result, keeping the boxed numeric type it received; null passes
 * through as null.
 */
package kd.bos.algo.sql.tree.calc;

import java.math.BigDecimal;

import kd.bos.algo.RowFeature;

public final class AbsCalc implements Calc {

	private Calc child;
	
	public AbsCalc(Calc child) {
		this.child = child;
	}

	@Override
	public Object execute(RowFeature row1, RowFeature row2) {
		Object value = child.execute(row1, row2);
		if(value == null) {
			return null;
		}
		// Each numeric type gets its own branch so the result keeps its type; note that Math.abs
		// of Integer.MIN_VALUE stays -2147483648.
		if(value instanceof Integer) {
			return Math.abs(((Integer) value).intValue());
		}
		if(value instanceof Long) {
			return Math.abs(((Long) value).longValue());
		}
		if(value instanceof BigDecimal) {
			return ((BigDecimal) value).abs();
		}
		if(value instanceof Double) {
			return Math.abs(((Double) value).doubleValue());
		}
		if(value instanceof Float) {
			return Math.abs(((Float) value).floatValue());
		}
		// Any other type, such as Short or String, fails with IllegalArgumentException.
		throw new IllegalArgumentException("Number value required, but found "+value+" of "+value.getClass().getName());
	}

}
