/*
 * Builds heap-backed stores that keep rows either in write order or sorted by named fields. A
 * write beyond the global row limit fails with AlgoException.
 */
package kd.bos.algo.dataset.store;

import java.util.Iterator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.heap.HeapStore;
import kd.bos.algo.dataset.store.heap.HeapStoreFactory;

/**
 * Stores on the heap, within the global row limit algo.heapcache.globalMaxRows.
 */
public class StoreFactory {

	public static Store createSequenceStore(RowMeta rowMeta) {
		return new HeapBackedStore(rowMeta, HeapStoreFactory.createHeapSequenceStore());
	}

	/**
	 * Order items name fields of rowMeta.
	 */
	public static Store createOrderStore(RowMeta rowMeta, OrderItem[] orderItems) {
		// Each order item's expression is looked up as a field name. For the fields [a, b, c] with
		// the order a asc, c desc, this gives indexes [0, 2] and descs [false, true].
		int[] orderIndexes = new int[orderItems.length];
		boolean[] descs = new boolean[orderItems.length];
		for (int i = 0; i < orderItems.length; i++) {
			orderIndexes[i] = rowMeta.getFieldIndex(orderItems[i].expr);
			descs[i] = !orderItems[i].asc;
		}
		return new HeapBackedStore(rowMeta, HeapStoreFactory.createHeapOrderStore(orderIndexes, descs));
	}

	private static class HeapBackedStore extends Store {
		private HeapStore heapStore;

		HeapBackedStore(RowMeta rowMeta, HeapStore heapStore) {
			super(rowMeta);
			this.heapStore = heapStore;
		}

		@Override
		public void write(Row row) {
			// A false return from write() means the global row limit is reached; the row is
			// rejected and the error is thrown.
			if (!heapStore.write(row)) {
				throw new AlgoException("Rows in memory exceed the limit algo.heapcache.globalMaxRows.");
			}
		}

		@Override
		public Iterator<Row> getRowIterator() {
			return heapStore.getResultIterator();
		}

		@Override
		public void close() {
			heapStore.close();
		}

		@Override
		public Store copy() {
			// The copy is made by the heap store itself, as a Store for the same row meta.
			return heapStore.toStore(rowMeta);
		}
	}
}
