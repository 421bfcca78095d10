package kd.bos.algo.dataset.store.flk;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algox.RowX;

import org.apache.flink.util.MutableObjectIterator;

/**
 * Moves rows between the DataSet engine (Row) and the Flink operators (RowX).
 */
public class RowConvert {

	/**
	 * Every call returns a new RowX holding a copy of the row's values; reuse objects are not
	 * filled.
	 */
	public static MutableObjectIterator<RowX> toMutableRowXIterator(RowMeta rowMeta, Iterator<Row> iter) {
		return new MutableObjectIterator<RowX>() {
			@Override
			public RowX next(RowX reuse) {
				return next();
			}

			@Override
			public RowX next() {
				if (!iter.hasNext()) {
					return null;
				}
				Row row = iter.next();
				Object[] values = new Object[row.size()];
				for (int i = 0; i < values.length; i++) {
					values[i] = row.get(i);
				}
				return new RowX(values);
			}
		};
	}

	/**
	 * Null stays null (the missing side of an outer join).
	 */
	public static Row toRow(RowMeta rowMeta, RowX rowX) {
		if (rowX == null) {
			return null;
		}
		return RowFactory.createPersistedRow(rowMeta, rowX.values(), false);
	}
}
