/*
 * Splits an array into consecutive slices of at most batchSize elements and returns one slice per
 * next call. Each iterator keeps its own page index, so separate iterations over the same array do
 * not affect each other. For 5 ids and a batch size of 2, the slices cover indexes 0–1, 2–3 and 4.
 */
package kd.bos.orm.datamanager;

import java.util.Iterator;

public final class ArrayBatchEnumerable implements Iterable<Object[]> {
	private Object[] _idsArray;
	private int _batchSize;

	public ArrayBatchEnumerable(Object[] idsArray, int batchSize) {
		this._idsArray = idsArray;
		this._batchSize = batchSize;
	}

	@Override
	public Iterator<Object[]> iterator() {
		return new ArrayBatchEnumerator(this);
	}

	private static final class ArrayBatchEnumerator implements Iterator<Object[]> {
		private ArrayBatchEnumerable _owner;
		private int _pageIndex;

		public ArrayBatchEnumerator(ArrayBatchEnumerable arrayBatchEnumerable) {
			this._owner = arrayBatchEnumerable;
			this._pageIndex = 0;
		}

		@Override
		public ArrayBatchEnumerator clone() {
			ArrayBatchEnumerator varCopy = new ArrayBatchEnumerator(this._owner);

			varCopy._pageIndex = this._pageIndex;
			return varCopy;
		}

		@Override
		public boolean hasNext() {
			// The current page's start index is batch number times batch size, and there is more
			// to read while that index is inside the array.
			int leftIndex = this._pageIndex * this._owner._batchSize;
			return leftIndex < this._owner._idsArray.length;
		}

		@Override
		public Object[] next() {
			int leftIndex = this._pageIndex * this._owner._batchSize;
			int rightIndex = (this._pageIndex + 1) * this._owner._batchSize;
			if (leftIndex < this._owner._idsArray.length) {
				// The last slice is clamped to the array's end; in the 5-by-2 example, page 2 runs
				// from 4 to 5 instead of 4 to 6.
				if (rightIndex >= this._owner._idsArray.length) {
					rightIndex = this._owner._idsArray.length;
				}
				int len = rightIndex - leftIndex;
				Object[] result = new Object[len];
				System.arraycopy(this._owner._idsArray, leftIndex, result, 0, len);
				this._pageIndex++;
				return result;
			} else {
				// Reading past the end returns null instead of throwing NoSuchElementException.
				return null;
			}
		}

		public void remove() {
		}
	}
}
