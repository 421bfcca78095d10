/*
 * Describes a column whose values are always absent; neither write nor read touches the stream, so
 * the stream position stays where it was.
 */
package kd.bos.algo.datatype;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import kd.bos.algo.DataType;

/**
 * Accepts every type. Nothing is written and read always yields null.
 */
public class NullType extends DataType {
	private static final long serialVersionUID = -8618180658376454070L;

	public NullType() {
		super(NullTypeOrdinal);
	}

	@Override
	public int getFixedSize() {
		return 4;
	}

	@Override
	public boolean acceptsType(DataType other) {
		return true;
	}

	@Override
	public Class<?> getJavaType() {
		return Object.class;
	}

	/**
	 * The value argument is ignored, so even a non-null object is dropped without error.
	 */
	@Override
	public void write(Object value, DataOutputStream output) {

	}

	@Override
	public Object read(DataInputStream input) {
		return null;
	}

}
