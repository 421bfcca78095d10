package kd.bos.algo.dataset.store;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Rows of one RowMeta held for reading, possibly more than once.
 */
public abstract class Store {
	protected final RowMeta rowMeta;

	protected Store(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	public abstract void write(Row row);

	public void write(Iterator<Row> iter) {
		while (iter.hasNext()) {
			write(iter.next());
		}
	}

	public abstract Iterator<Row> getRowIterator();

	public abstract void close();

	/**
	 * A store with the same rows, closed independently of this one.
	 */
	public abstract Store copy();
}
