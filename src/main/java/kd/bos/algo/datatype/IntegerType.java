/*
 * Maps the integer column type to java.lang.Integer and converts each value to and from a fixed
 * four-byte big-endian form with DataOutputStream and DataInputStream.
 */
package kd.bos.algo.datatype;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stored as 4 raw bytes. Null cannot be written.
 */
public class IntegerType extends IntegralType {
	
	private static final long serialVersionUID = 4206415855969218688L;

	public IntegerType() {
		super(IntegerTypeOrdinal);
	}

	@Override
	public int getFixedSize() {
		return 4;
	}

	@Override
	public Class<?> getJavaType() {
		return Integer.class;
	}

	@Override
	protected int getCompatibleLevel() {
		// The lowest concrete numeric level.
		return 1;
	}

	@Override
	public void write(Object value, DataOutputStream output) throws IOException {
		// The cast throws ClassCastException for any non-Integer, so a Long or Short value is
		// rejected rather than narrowed.
		output.writeInt((Integer) value);
	}

	@Override
	public Object read(DataInputStream input) throws IOException {
		return input.readInt();
	}
}
