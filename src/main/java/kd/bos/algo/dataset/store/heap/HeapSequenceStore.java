/*
 * Keeps persisted rows in an in-memory list in arrival order. The result and original iterators
 * both return that order, and toStore wraps the same list in a ListStore.
 */
package kd.bos.algo.dataset.store.heap;

import java.util.ArrayList;
import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.store.ListStore;
import kd.bos.algo.dataset.store.Store;

public class HeapSequenceStore extends HeapStore {

	private ArrayList<Row> list;

	public HeapSequenceStore(HeapLimitPolicy limitPolicy) {
		super(limitPolicy);
		list = new ArrayList<>();
	}

	@Override
	public void addRow(Row row) {
		list.add(((AbstractRow)row).persist());
	}

	@Override
	public Iterator<Row> getResultIterator() {
		return list.iterator();
	}

	@Override
	public Iterator<Row> getOriginalIterator() {
		return list.iterator();
	}

	@Override
	public void close() {
		// super.close releases getRowCount rows to the policy, so the list must still exist at
		// that point and is dropped only afterward.
		super.close();
		list=null;
	}

	@Override
	public int getRowCount() {
		return list.size();
	}

	@Override
	public Store toStore(RowMeta rowMeta) {
		return new ListStore(rowMeta,list);
	}

}
