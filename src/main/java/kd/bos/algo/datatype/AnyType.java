/*
 * Describes a data type that accepts every other type and stores values of any class through Java
 * object serialization. Its constructor is private, so the static instance is the only one.
 */
package kd.bos.algo.datatype;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;

public class AnyType extends DataType {

	private static final long serialVersionUID = -636403529643846992L;
	public static AnyType instance = new AnyType();

	private AnyType() {
		super(AnyTypeOrdinal);
	}

	@Override
	public int getFixedSize() {
		// Returns -1, where the other types here return 0 or a byte count.
		return -1;
	}

	@Override
	public boolean acceptsType(DataType other) {
		return true;
	}

	@Override
	public Class<?> getJavaType() {
		return Object.class;
	}

	@Override
	public void write(Object value, DataOutputStream output) throws IOException {
		// Each call wraps the output in a new ObjectOutputStream, so every value carries its own
		// stream header, and read opens a new ObjectInputStream for each value. The value must be
		// Serializable.
		ObjectOutputStream oos = new ObjectOutputStream(output);
		oos.writeObject(value);
		oos.flush();
	}

	@Override
	public Object read(DataInputStream input) {
		try {
			ObjectInputStream ois = new ObjectInputStream(input);
			return ois.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new AlgoException(e);
		}
	}

}
