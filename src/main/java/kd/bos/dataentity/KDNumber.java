/*
 * Holds one Number and does chained, in-place arithmetic and comparison on it, choosing the
 * representation from the operand types: BigDecimal when either side is BigDecimal, else long when
 * either is Long or the argument is BigInteger, else int when the argument is Integer. Each
 * instance method replaces the held value and returns the same instance, and the static sum, avg,
 * max and min fold an array through them.
 */
package kd.bos.dataentity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

import kd.bos.exception.KDException;

public class KDNumber {
	private Number number;

	public KDNumber() {
	}

	public KDNumber(Number num) {
		this.number = num;
	}

	public Number getValue() {
		return this.number;
	}

	/**
	 * Starts from the first element and adds the rest in order, so the type widens as it goes:
	 * Integer 1 plus BigDecimal 1.5 gives BigDecimal 2.5.
	 */
	public static Number sum(Object[] nums) {
		if (nums.length < 1) {
			throw new RuntimeException("nums 至少有一个数值");
		}
		KDNumber num = new KDNumber((Number) nums[0]);
		for (int i = 1; i < nums.length; i++) {
			num.add((Number) nums[i]);
		}
		return num.number;
	}

	public static Number avg(Object[] nums) {
		if (nums.length < 1) {
			throw new RuntimeException("nums 至少有一个数值");
		}
		// The count is an Integer, so an all-Integer array divides as integers: {1, 2} sums to 3,
		// and 3 / 2 gives 1.
		return new KDNumber(sum(nums)).divide(Integer.valueOf(nums.length)).number;
	}

	public static Number max(Object[] nums) {
		if (nums.length < 1) {
			throw new RuntimeException("nums 至少有一个数值");
		}
		KDNumber min_num = new KDNumber((Number) nums[0]);
		for (int i = 1; i < nums.length; i++) {
			KDNumber num = new KDNumber((Number) nums[i]);
			// The larger value replaces the candidate, ties keep the earlier element, and the
			// original element object is returned.
			if (min_num.compareTo(num) < 0) {
				min_num = num;
			}
		}
		return min_num.getValue();
	}

	public static Number min(Object[] nums) {
		if (nums.length < 1) {
			throw new RuntimeException("nums 至少有一个数值");
		}
		KDNumber max_num = new KDNumber((Number) nums[0]);
		for (int i = 1; i < nums.length; i++) {
			KDNumber num = new KDNumber((Number) nums[i]);
			// The smaller value replaces the candidate, and ties keep the earlier element.
			if (max_num.compareTo(num) > 0) {
				max_num = num;
			}
		}
		return max_num.getValue();
	}

	public KDNumber add(Number num) {
		if (num == null) {
			throw new RuntimeException("num cann't be null");
		}
		// An empty instance simply takes the argument, so the first add sets the type.
		if (this.number == null) {
			this.number = num;
		} else if ((num instanceof BigDecimal) || (this.number instanceof BigDecimal)) {
			BigDecimal a = toDecimal(num);
			BigDecimal b = toDecimal(this.number);
			this.number = a.add(b);
		} else if ((num instanceof Long) || (num instanceof BigInteger) || (this.number instanceof Long)) {
			this.number = Long.valueOf(this.number.longValue() + num.longValue());
		} else {
			// Reached when neither side is BigDecimal or Long and the argument is not BigInteger,
			// so any argument other than Integer, such as Double, is rejected here; int sums wrap
			// on overflow.
			if (!(num instanceof Integer))
				throw new RuntimeException("not supported");
			this.number = Integer.valueOf(this.number.intValue() + num.intValue());
		}
		return this;
	}

	public BigDecimal toDecimal() {
		return toDecimal(this.number);
	}

	/**
	 * Integer, Long and BigInteger become an exact decimal of their long value, and Double goes
	 * through BigDecimal.valueOf, so 0.1 stays 0.1; anything else, such as Float, throws
	 * KDException.
	 */
	BigDecimal toDecimal(Number n) {
		if ((n instanceof BigDecimal))
			return (BigDecimal) n;
		if ((!(n instanceof Integer)) && (!(n instanceof BigInteger)) && (!(n instanceof Long))) {
			if ((n instanceof Double))
				return BigDecimal.valueOf(n.doubleValue());
			throw new KDException("不支持的数据类型" + n.getClass());
		}
		return new BigDecimal(n.longValue());
	}

	public KDNumber subtract(Number num) {
		if (num == null) {
			throw new RuntimeException("num cann't be null");
		}
		// An empty instance counts as zero, so subtracting 5 gives Integer -5.
		if (this.number == null) {
			this.number = Integer.valueOf(0);
		}
		if ((num instanceof BigDecimal) || (this.number instanceof BigDecimal)) {
			BigDecimal a = toDecimal(num);
			BigDecimal b = toDecimal(this.number);
			this.number = b.subtract(a);
		} else if ((num instanceof Long) || (num instanceof BigInteger) || (this.number instanceof Long)) {
			this.number = Long.valueOf(this.number.longValue() - num.longValue());
		} else {
			if (!(num instanceof Integer))
				throw new RuntimeException("not supported");
			this.number = Integer.valueOf(this.number.intValue() - num.intValue());
		}
		return this;
	}

	public KDNumber multiply(Number num) {
		if (num == null) {
			throw new RuntimeException("num cann't be null");
		}
		if (this.number == null) {
			throw new RuntimeException("number cann't be null");
		}
		if ((num instanceof BigDecimal) || (this.number instanceof BigDecimal)) {
			BigDecimal a = toDecimal(num);
			BigDecimal b = toDecimal(this.number);
			this.number = b.multiply(a);
		} else if ((num instanceof Long) || (num instanceof BigInteger) || (this.number instanceof Long)) {
			this.number = Long.valueOf(this.number.longValue() * num.longValue());
		} else {
			if (!(num instanceof Integer))
				throw new RuntimeException("not supported");
			this.number = Integer.valueOf(this.number.intValue() * num.intValue());
		}
		return this;
	}

	public KDNumber divide(Number num) {
		if (num == null) {
			throw new RuntimeException("num cann't be null");
		}
		if (this.number == null) {
			throw new RuntimeException("number cann't be null");
		}
		if ((num instanceof BigDecimal) || (this.number instanceof BigDecimal)) {
			BigDecimal a = toDecimal(num);
			BigDecimal b = toDecimal(this.number);
			// Decimal division keeps 10 places, rounding HALF_UP: 1 divided by BigDecimal 3 gives
			// 0.3333333333.
			this.number = b.divide(a, 10, RoundingMode.HALF_UP);
		} else if ((num instanceof Long) || (num instanceof BigInteger) || (this.number instanceof Long)) {
			// Integer and long division truncate toward zero, so 7 / 2 gives 3 and -7 / 2 gives
			// -3; a zero divisor throws ArithmeticException here as it does in the decimal branch.
			this.number = Long.valueOf(this.number.longValue() / num.longValue());
		} else {
			if (!(num instanceof Integer))
				throw new RuntimeException("not supported");
			this.number = Integer.valueOf(this.number.intValue() / num.intValue());
		}
		return this;
	}

	public int compareTo(KDNumber num) {
		return compareTo(num.getValue());
	}

	public int compareTo(Number num) {
		if (num == null) {
			throw new RuntimeException("num cann't be null");
		}
		if (this.number == null) {
			throw new RuntimeException("number cann't be null");
		}
		// The sign follows the held value minus the argument, and decimals compare by value, so
		// 1.0 equals 1.00.
		if ((num instanceof BigDecimal) || (this.number instanceof BigDecimal)) {
			BigDecimal a = toDecimal(num);
			BigDecimal b = toDecimal(this.number);
			return b.compareTo(a);
		}
		if ((num instanceof Long) || (num instanceof BigInteger) || (this.number instanceof Long)) {
			return Long.compare(this.number.longValue(), num.longValue());
		}
		if ((num instanceof Integer)) {
			return Integer.compare(this.number.intValue(), num.intValue());
		}
		throw new RuntimeException("not supported");
	}

	public static void main(String[] args) {
		Object[] items = { Integer.valueOf(1), new BigDecimal("1.23"), Integer.valueOf(1232),
				new BigDecimal("0.1111"), new BigDecimal("0.0000001") };
		Object[] paras = items;
		// Mixed entries compare as decimals, so max yields Integer 1232 and min yields the
		// BigDecimal 0.0000001.
		System.out.println(max(paras));
		System.out.println(min(paras));
	}
}
