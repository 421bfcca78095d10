/*
 * Stores Double values in a fixed 8 bytes.
 */
package kd.bos.algo.datatype;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DoubleType extends FractionalType {

	private static final long serialVersionUID = -7171984741091198736L;

	public DoubleType() {
		super(DoubleTypeOrdinal);
	}

	@Override
	public int getFixedSize() {
		return 8;
	}

	@Override
	public Class<?> getJavaType() {
		return Double.class;
	}

	@Override
	protected int getCompatibleLevel() {
		// Level 3 ranks doubles above LongType's 2 and below BigDecimalType's 4 in the order that
		// the computeCompatible methods use.
		return 3;
	}

	@Override
	public void write(Object value, DataOutputStream output) throws IOException {
		// The value must be a non-null Double; a Long or an Integer fails the cast.
		output.writeDouble((Double) value);
	}

	@Override
	public Object read(DataInputStream input) throws IOException {
		return input.readDouble();
	}

}
