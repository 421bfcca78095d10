/*
 * Keeps rows in a caller-supplied list in write order, persisting each row before adding it. After
 * close() the store must not be used, because its list reference is gone.
 */
package kd.bos.algo.dataset.store;

import java.util.ArrayList;
import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;

/**
 * Persisted rows in a list, in the order given.
 */
public class ListStore extends Store {
	private ArrayList<Row> list;

	public ListStore(RowMeta rowMeta, ArrayList<Row> list) {
		super(rowMeta);
		this.list = list;
	}

	@Override
	public void write(Row row) {
		// The cast requires an AbstractRow; persist() detaches the row from a reused row object.
		list.add(((AbstractRow) row).persist());
	}

	@Override
	public Iterator<Row> getRowIterator() {
		return list.iterator();
	}

	@Override
	public void close() {
		list = null;
	}

	@Override
	public Store copy() {
		// The copy shares the same list, so closing one store only drops that store's own
		// reference.
		return new ListStore(rowMeta, list);
	}
}
