/*
 * Encodes rows with Java object serialization, writing field values in index order and reading
 * them back into a row through RowFactory; any failure is rethrown as AlgoException.
 */
package kd.bos.algo.serde;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;

public class JavaRowSerde extends RowSerde {

	@Override
	public void write(RowMeta rowMeta, Row row, DataOutputStream out) {
		try {
			// A fresh object stream per row writes its own stream header, which the fresh
			// ObjectInputStream in read consumes, so writes and reads must pair one for one.
			ObjectOutputStream oos = new ObjectOutputStream(out);
			int size = rowMeta.getFieldCount();
			for (int i = 0; i < size; i++) {
				oos.writeObject(row.get(i));
			}
			// Pushes the object stream's buffered bytes through to out before returning.
			oos.flush();
		} catch (Exception e) {
			throw new AlgoException("algo serialize row error.", e);
		}
	}

	@Override
	public Row read(RowMeta rowMeta, DataInputStream in) {
		try {
			ObjectInputStream oin = new ObjectInputStream(in);
			int size = rowMeta.getFieldCount();
			Object[] values = new Object[size];
			for (int i = 0; i < size; i++) {
				values[i] = oin.readObject();
			}
			return RowFactory.createRow(rowMeta, values, false);
		} catch (Exception e) {
			throw new AlgoException("algo deserialize row error.", e);
		}
	}

}
