/*
 * Converts java.sql.Timestamp column values to one long of epoch milliseconds and back, using the
 * same layout as DateType, which it accepts along with null, any and unknown types.
 */
package kd.bos.algo.datatype;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Timestamp;

import kd.bos.algo.DataType;

/**
 * Stored as 8 bytes of epoch milliseconds.
 */
public class TimestampType extends DataType {

	private static final long serialVersionUID = 1646847337667538699L;

	public TimestampType() {
		super(TimestampTypeOrdinal);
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
		// This rule mirrors DateType's, so date and timestamp columns accept each other in both
		// directions.
		return other instanceof TimestampType || other instanceof DateType;
	}

	@Override
	public Class<?> getJavaType() {
		return Timestamp.class;
	}

	@Override
	public void write(Object value, DataOutputStream output) throws IOException {
		// getTime keeps only millisecond precision, so any finer nanoseconds are lost on a round
		// trip.
		output.writeLong(((Timestamp) value).getTime());
	}

	@Override
	public Object read(DataInputStream input) throws IOException {
		long time = input.readLong();
		// For example, 1500 rebuilds as 1.5 seconds past the epoch with 500000000 nanos.
		return new Timestamp(time);
	}

}
