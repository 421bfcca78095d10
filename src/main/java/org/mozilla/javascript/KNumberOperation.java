/*
 * Decimal arithmetic for doubles: each operand passes through its String form into BigDecimal, the
 * operation runs exactly, and the result converts back to double. mod is built on div, mul and
 * sub.
 */
package org.mozilla.javascript;

import java.math.BigDecimal;

/**
 * <p>
 * Title: 精确计算
 * </p>
 */

public class KNumberOperation {

	public static double add(double lDbl, double rDbl) {
		// String.valueOf gives the shortest decimal form, so 0.1 + 0.2 becomes 0.3 rather than
		// 0.30000000000000004; NaN or Infinity makes the BigDecimal constructor throw
		// NumberFormatException.
		BigDecimal leftDecimal = new BigDecimal(String.valueOf(lDbl));
		BigDecimal rightDecimal = new BigDecimal(String.valueOf(rDbl));
		return leftDecimal.add(rightDecimal).doubleValue();
	}

	public static double sub(double lDbl, double rDbl) {
		BigDecimal leftDecimal = new BigDecimal(String.valueOf(lDbl));
		BigDecimal rightDecimal = new BigDecimal(String.valueOf(rDbl));
		return leftDecimal.subtract(rightDecimal).doubleValue();
	}

	public static double mul(double lDbl, double rDbl) {
		BigDecimal leftDecimal = new BigDecimal(String.valueOf(lDbl));
		BigDecimal rightDecimal = new BigDecimal(String.valueOf(rDbl));
		return leftDecimal.multiply(rightDecimal).doubleValue();
	}

	public static double div(double lDbl, double rDbl) {
		BigDecimal leftDecimal = new BigDecimal(String.valueOf(lDbl));
		BigDecimal rightDecimal = new BigDecimal(String.valueOf(rDbl));
		// 17 decimal places, rounded half up; a zero divisor throws ArithmeticException
		// instead of giving Infinity.
		return leftDecimal.divide(rightDecimal, 17, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
	
	public static double mod(double lDbl, double rDbl) {
		// The quotient is truncated toward zero: mod(7.5, 2) gives unit 3 and returns 7.5 - 6 =
		// 1.5, and mod(-7, 2) gives unit -3 and returns -1, taking the dividend's sign.
		long unit = (long) div(lDbl, rDbl);
		return sub(lDbl, mul(unit, rDbl));
	}

}
