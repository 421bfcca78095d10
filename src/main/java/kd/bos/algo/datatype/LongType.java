/*
 * Stores Long values in a fixed 8 bytes. Its level of 2 is the cap that IntegralType applies when
 * it picks an integral result.
 */
package kd.bos.algo.datatype;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LongType extends IntegralType {

	private static final long serialVersionUID = -6240838506486360752L;

	public LongType() {
		super(LongTypeOrdinal);
	}

	@Override
	public int getFixedSize() {
		return 8;
	}

	@Override
	public Class<?> getJavaType() {
		return Long.class;
	}

	@Override
	int getCompatibleLevel() {
		return 2;
	}

	@Override
	public void write(Object value, DataOutputStream output) throws IOException {
		// Only a non-null Long is accepted; other Number types fail the cast.
		output.writeLong((Long) value);
	}

	@Override
	public Object read(DataInputStream input) throws IOException {
		return input.readLong();
	}

}
