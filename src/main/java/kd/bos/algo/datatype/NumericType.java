/*
 * A type flagged abstract whose compatibility level ranks the concrete numeric types: 0 here, 2
 * for LongType, 3 for DoubleType and 4 for BigDecimalType. The static helpers pick the lower- or
 * higher-ranked of two operands. The shared instance stands for any number, so it cannot write or
 * read values itself.
 */
package kd.bos.algo.datatype;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import kd.bos.algo.DataType;

public class NumericType extends DataType {
	public static NumericType instance = new NumericType(NumericTypeOrdinal);

	private static final long serialVersionUID = -1352757987136279685L;

	protected NumericType(int ordinal) {
		super(ordinal);
	}

	@Override
	public int getFixedSize() {
		return 0;
	}

	@Override
	public boolean acceptsType(DataType other) {
		// Any numeric subtype is accepted, along with the null, any and unknown types.
		if (other instanceof NullType || other instanceof AnyType || other instanceof UnknownType) {
			return true;
		}
		return other instanceof NumericType;
	}
	
	public static NumericType computeCompatibleUp(NumericType left, NumericType right) {
		// A null side returns the other, so a fold over operands can start from null; when both
		// are null the result is null.
		if (left == null) {
			return right;
		}
		if (right == null) {
			return left;
		}
		// Returns the lower-ranked type, or the right one on a tie, so Double with BigDecimal
		// gives Double.
		return left.getCompatibleLevel() >= right.getCompatibleLevel() ? right : left;
	}

	public static NumericType computeCompatibleDown(NumericType left, NumericType right) {
		if (left == null) {
			return right;
		}
		if (right == null) {
			return left;
		}
		// Returns the higher-ranked type, so Double with BigDecimal gives BigDecimal.
		return left.getCompatibleLevel() >= right.getCompatibleLevel() ? left : right;
	}

	@Override
	public Class<?> getJavaType() {
		return Number.class;
	}

	@Override
	public boolean isAbstract() {
		return true;
	}

	int getCompatibleLevel() { 
		return 0; 
	}
	
	@Override
	public void write(Object value, DataOutputStream output) throws IOException {
		// NOTE!!!
		// this function should never get called!!!
		throw new UnsupportedOperationException();
	}

	@Override
	public Object read(DataInputStream input) throws IOException {
		// NOTE!!!
		// this function should never get called!!!
		throw new UnsupportedOperationException();
	}

}
