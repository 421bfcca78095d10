/*
 * Helpers for implicit conversions in interpreted expressions. toBoolean returns Boolean inputs
 * unchanged and hands anything else to DataType conversion; multiply scales a number by an int and
 * keeps its boxed type.
 */
package kd.bos.algo.sql.interpret;

import java.math.BigDecimal;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;

public final class ImplicitCast {

	public static Boolean toBoolean(Object v) {
		if (v instanceof Boolean) {
			return (Boolean) v;
		} else {
			return (Boolean) DataType.convertValue(DataType.BooleanType, v);
		}
	}

	public static Object multiply(Object v, int count) {
		if (v == null) {
			return null;
		} else if (v instanceof Integer) {
			// Integer and Long products wrap around per Java arithmetic, e.g. Integer.MAX_VALUE *
			// 2 gives -2.
			return ((Integer) v) * count;
		} else if (v instanceof Long) {
			return ((Long) v) * count;
		} else if (v instanceof BigDecimal) {
			return ((BigDecimal) v).multiply(BigDecimal.valueOf(count));
		} else if (v instanceof Double) {
			return ((Double) v) * count;
		} else if (v instanceof Float) {
			return ((Float) v) * count;
		}
		// Short, Byte, BigInteger and any other Number type end here.
		throw new AlgoException("Can't multiply " + v.getClass());
	}
}
