/*
 * Stores java.util.Date values as their millisecond time in a fixed 8 bytes. Besides the null, any
 * and unknown types, it accepts DateType and TimestampType values.
 */
package kd.bos.algo.datatype;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import kd.bos.algo.DataType;

public class DateType extends DataType {

	private static final long serialVersionUID = -5288130924388411956L;

	public DateType() {
		super(DateTypeOrdinal);
	}

	@Override
	public int getFixedSize() {
		return 8;
	}

	@Override
	public boolean acceptsType(DataType other) {
		if (other instanceof NullType || other instanceof AnyType || other instanceof UnknownType) {
			return true;
		}
		return other instanceof TimestampType || other instanceof DateType;
	}

	@Override
	public Class<?> getJavaType() {
		return Date.class;
	}

	@Override
	public void write(Object value, DataOutputStream dos) throws IOException {
		// Only the millisecond count is kept, so read always returns a plain Date, whatever
		// subclass was written. A null value fails on the getTime call.
		dos.writeLong(((Date) value).getTime());
	}

	@Override
	public Object read(DataInputStream dis) throws IOException {
		long time = dis.readLong();
		return new Date(time);
	}

}
