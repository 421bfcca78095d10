/*
 * Groups the elements of any Iterable into arrays of at most batchSize items. The source is read
 * lazily, one batch per next call, through a single source iterator that is created when this
 * iterator is built.
 */
package kd.bos.orm.datamanager;

import java.util.Iterator;

public final class BasicBatchEnumerable implements Iterable<Object[]> {
	private Iterable<?> _col;
	private int _batchSize;

	public BasicBatchEnumerable(Iterable<?> col, int batchSize) {
		this._col = col;
		this._batchSize = batchSize;
	}

	@Override
	public Iterator<Object[]> iterator() {
		return new BasicBatchEnumerator(this);
	}

	private static final class BasicBatchEnumerator implements Iterator<Object[]> {
		private BasicBatchEnumerable _owner;
		private Object[] _current;
		private Iterator<?> _enumerator;
		private boolean _moveNextResult;

		public BasicBatchEnumerator(BasicBatchEnumerable basicBatchEnumerable) {
			this._owner = basicBatchEnumerable;
			this._enumerator = this._owner._col.iterator();
			this._current = null;
			this._moveNextResult = true;
		}

		@Override
		public boolean hasNext() {
			// This reports the result of the last source read and starts as true. An empty source
			// therefore still yields one empty array, and so does a source whose size is an exact
			// multiple of the batch size: with 4 items and a batch of 2, the third next returns an
			// empty array and only then does hasNext become false.
			return this._moveNextResult;
		}

		@Override
		public Object[] next() {
			if (!this._moveNextResult) {
				return null;
			}
			Object[] array = new Object[this._owner._batchSize];

			int index = 0;
			do {
				this._moveNextResult = this._enumerator.hasNext();
				if (!this._moveNextResult) {
					break;
				}
				array[index] = this._enumerator.next();
				index++;
			} while (index != this._owner._batchSize);

			// A full batch returns the working array itself. A shorter final batch is copied into
			// an array of its exact length.
			if (index == this._owner._batchSize) {
				this._current = array;
			} else {
				int len = index;
				this._current = new Object[len];
				System.arraycopy(array, 0, this._current, 0, len);
			}
			return this._current;
		}

		/**
		 * The copy shares the same source iterator, so advancing either one advances both.
		 */
		public BasicBatchEnumerator clone() {
			BasicBatchEnumerator varCopy = new BasicBatchEnumerator(this._owner);

			varCopy._owner = this._owner;
			varCopy._current = this._current;
			varCopy._enumerator = this._enumerator;
			varCopy._moveNextResult = this._moveNextResult;
			return varCopy;
		}

		/**
		 * Removes the last element read from the source through the source iterator.
		 */
		public void remove() {
			this._enumerator.remove();
		}
	}
}
