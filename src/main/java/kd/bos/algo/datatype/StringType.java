/*
 * Stores strings in DataOutput's modified UTF-8 encoding and estimates their heap size. Besides
 * StringType it accepts only the null and any types, so unlike the other types here it rejects
 * UnknownType.
 */
package kd.bos.algo.datatype;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import kd.bos.algo.DataType;

public class StringType extends DataType {

	private static final long serialVersionUID = -7906379051663118840L;

	public StringType() {
		super(StringTypeOrdinal);
	}

	@Override
	public int getFixedSize() {
		return 0;
	}

	@Override
	public boolean acceptsType(DataType other) {
		if (other instanceof NullType || other instanceof AnyType) {
			return true;
		}
		return other instanceof StringType;
	}

	@Override
	public Class<?> getJavaType() {
		return String.class;
	}

	@Override
	public int guessHeapSize(Object value) {
		if (value == null) {
			return 4;
		}
		String str = (String) value;
		// Counts two bytes per char, rounds up to a multiple of 8 and adds 24. For "abc", 6 bytes
		// round up to 8, giving 32; an empty string gives 24.
		int div = (str.length() * 2) / 8;
		int mod = (str.length() * 2) % 8;
		if (mod > 0) {
			div++;
		}
		return 24 + (div * 8);
	}

	@Override
	public void write(Object value, DataOutputStream output) throws IOException {
		// writeUTF throws UTFDataFormatException when the encoded form is longer than 65535 bytes.
		output.writeUTF((String) value);
	}

	@Override
	public Object read(DataInputStream input) throws IOException {
		return input.readUTF();
	}

}
