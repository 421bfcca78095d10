/*
 * Stores booleans as one byte. Besides BooleanType it accepts only the null, any and unknown
 * types. I/O errors in both directions are rethrown as AlgoException.
 */
package kd.bos.algo.datatype;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;

public class BooleanType extends DataType {

	private static final long serialVersionUID = -2623188676007400270L;

	public BooleanType() {
		super(BooleanTypeOrdinal);
	}

	@Override
	public int getFixedSize() {
		return 1;
	}

	@Override
	public boolean acceptsType(DataType other) {
		if (other instanceof NullType || other instanceof AnyType || other instanceof UnknownType) {
			return true;
		}
		return other instanceof BooleanType;
	}

	@Override
	public Class<?> getJavaType() {
		return Boolean.class;
	}
	
	@Override
	public void write(Object value, DataOutputStream dos) {
		try {
			// The value must be a non-null Boolean, because unboxing null throws
			// NullPointerException. Flushing pushes the byte to the underlying stream at once.
			dos.writeBoolean((Boolean)value);
			dos.flush();
		} catch (IOException e) {
			throw new AlgoException(e);
		}
	}

	@Override
	public Object read(DataInputStream source) {
		try {
			return source.readBoolean();
		} catch (IOException e) {
			throw new AlgoException(e);
		}
	}

}
