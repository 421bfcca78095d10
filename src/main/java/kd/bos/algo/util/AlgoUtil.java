package kd.bos.algo.util;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * Value rules shared by the calcs, comparators and stores: numbers of different classes compare
 * by value.
 */
public class AlgoUtil {

	/**
	 * Integer 1, Long 1 and BigDecimal 1.00 are all equal. Two nulls are equal, a null and a value
	 * are not.
	 */
	public static boolean equal(Object v1, Object v2) {
		if (v1 instanceof Number && v2 instanceof Number) {
			return compareNumber((Number) v1, (Number) v2) == 0;
		}
		return Objects.equals(v1, v2);
	}

	/**
	 * BigDecimal on either side compares as BigDecimal, Double or Float as double, else as long.
	 */
	public static int compareNumber(Number n1, Number n2) {
		if (n1 instanceof BigDecimal || n2 instanceof BigDecimal) {
			return toBigDecimal(n1).compareTo(toBigDecimal(n2));
		}
		if (n1 instanceof Double || n2 instanceof Double || n1 instanceof Float || n2 instanceof Float) {
			return Double.compare(n1.doubleValue(), n2.doubleValue());
		}
		return Long.compare(n1.longValue(), n2.longValue());
	}

	public static BigDecimal toBigDecimal(Object v) {
		return AggUtil.toBigDecimal(v);
	}
}
