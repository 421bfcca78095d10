/*
 * Static helpers behind the aggregators: converting a value to BigDecimal, adding two running
 * values with numeric type promotion, and ordering two values with nulls ranked lowest. Both add
 * and compare accept null on either side, so an accumulator that has not started yet can be passed
 * in directly.
 */
package kd.bos.algo.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import kd.bos.algo.AlgoException;

public class AggUtil {
	/**
	 * Converts through the string form, so Double 0.1 becomes exactly 0.1 and a String such as
	 * "2.5" also works; non-numeric text makes the BigDecimal constructor throw
	 * NumberFormatException.
	 */
	public static BigDecimal toBigDecimal(Object v) {
		if (v == null)
			return null;
		else if (v instanceof BigDecimal)
			return (BigDecimal) v;
		else if (v instanceof Number)
			return new BigDecimal(v.toString());
		else
			return new BigDecimal(v.toString());
	}

	/**
	 * 相加aggregatedValue
	 * BigDecimal + Number : 按BigDecimal计算
	 * Double/Float + Number : 按double计算
	 * BigInteger + Number : 按BigInteger计算
	 * Long  + Long/Integer : 按long计算
	 * 其他 : 按int计算
	 */
	public static Object add(Object sum, Object value) throws AlgoException {
		// An AvgValue operand is first reduced to its average, so it contributes its mean rather
		// than its sum and count.
		if (sum != null && sum instanceof AvgValue) sum = ((AvgValue)sum).getAvgValue();
		if (value != null && value instanceof AvgValue) value = ((AvgValue)value).getAvgValue();

		if (value == null) {
			return sum;
		} else if (sum == null) {
			return value;
 		} else if (sum instanceof Number && value instanceof Number) {
 			// Promotion order is: any BigDecimal wins, then Double or Float, then BigInteger, then
 			// Long, else int. For example, Integer 2 + Double 1.5 gives 3.5, and Long 5 + Integer
 			// 3 gives long 8.
 			if (sum instanceof BigDecimal
				|| value instanceof BigDecimal)
 				return (AggUtil.toBigDecimal(sum).add(AggUtil.toBigDecimal(value)));
 			else if (sum instanceof java.lang.Double
 					|| value instanceof java.lang.Double
 					|| sum instanceof java.lang.Float
 					|| value instanceof java.lang.Float)
 				return (((Number)sum).doubleValue() + ((Number)value).doubleValue());
			else if (sum instanceof BigInteger || value instanceof BigInteger)
				return new BigInteger(sum.toString()).add(new BigInteger(value.toString()));
			else if (sum instanceof Long || value instanceof Long)
				return (((Number)sum).longValue() + ((Number)value).longValue());
 			else
 				return (((Number)sum).intValue() + ((Number)value).intValue());
 		} else {
 			throw new AlgoException("Can't add " + sum.toString() + " + " + value.toString());
 		}
 	}
	
	/**
	 * 比较
	 * @return -1, 1, 0
	 */
	public static int compare(Object v1, Object v2) {
		// Nulls sort first; otherwise v2 is cast to v1's type, so both must share it.
		if (v1 == null) {
			if (v2 == null)
				return 0;
			else
				return -1;
		} else if (v2 == null)
			return 1;
		else if (v1 instanceof String) 
			return ((String)v1).compareTo((String)v2);
		else if (v1 instanceof Date)
			return ((Date)v1).compareTo((Date)v2);
		else if (v1 instanceof Long)
			return ((Long)v1).compareTo((Long)v2);
		else if (v1 instanceof Double)
			return ((Double)v1).compareTo((Double)v2);
		else if (v1 instanceof BigDecimal)
			return ((BigDecimal)v1).compareTo((BigDecimal)v2);
		else if (v1 instanceof BigInteger)
			return ((BigInteger)v1).compareTo((BigInteger)v2);
		else if (v1 instanceof Number) {
			int i1 = ((Number)v1).intValue();
			int i2 = ((Number)v2).intValue();
			if (i1 > i2)	return 1;
			else if (i1 < i2) 	return -1;
			else			return 0;
		} else {
			// Any other non-numeric type, such as Boolean, compares as equal.
			return 0;
		}
	}
}
