/*
 * Abstract base for the integer numeric types, with helpers that choose an integral result type
 * for two numeric operands.
 */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public abstract class IntegralType extends NumericType {

	private static final long serialVersionUID = 1402034741679856504L;

	protected IntegralType(int ordinal) {
		super(ordinal);
	}

	public static IntegralType computeCompatibleUp(NumericType left, NumericType right) {
		// Takes the operand with the lower level, or the right one on a tie. A level above
		// LongType's gives LongType, so LongType with DoubleType gives LongType.
		NumericType type = left.getCompatibleLevel() >= right.getCompatibleLevel() ? right : left;
		if (type.getCompatibleLevel() > DataType.LongType.getCompatibleLevel()) {
			return DataType.LongType;
		}
		return (IntegralType) type;
	}

	public static IntegralType computeCompatibleDown(NumericType left, NumericType right) {
		// Takes the higher level instead, so LongType with BigDecimalType picks level 4, which the
		// cap turns into LongType.
		NumericType type = left.getCompatibleLevel() >= right.getCompatibleLevel() ? left : right;
		if (type.getCompatibleLevel() > DataType.LongType.getCompatibleLevel()) {
			return DataType.LongType;
		}
		return (IntegralType) type;

	}

}
