/*
 * A type that accepts no other type, not even itself, yet stores any value through Java object
 * serialization as AnyType does. Writing lets IOException escape, while reading wraps failures in
 * AlgoException.
 */
package kd.bos.algo.datatype;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;

public class UnknownType extends DataType {

	private static final long serialVersionUID = 4585231200542020266L;

	public UnknownType() {
		super(UnknownTypeOrdinal);
	}

	@Override
	public int getFixedSize() {
		return 0;
	}

	@Override
	public boolean acceptsType(DataType other) {
		return false;
	}

	@Override
	public Class<?> getJavaType() {
		return Object.class;
	}

	@Override
	public void write(Object value, DataOutputStream output) throws IOException {
		// A fresh ObjectOutputStream for each value writes its own header, matching the new
		// ObjectInputStream that read opens.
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
