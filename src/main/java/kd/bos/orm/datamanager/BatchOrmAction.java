/*
 * Streams the results of a batched ORM operation. Each id batch from the source is passed to the
 * function, and the elements of the returned array are handed out one by one, so the function runs
 * once per batch and only when iteration reaches that batch. Only one iteration is allowed: a
 * second call to iterator throws ORMDesignException, because enumerating again would repeat the
 * database work.
 */
package kd.bos.orm.datamanager;

import java.util.Iterator;

import kd.bos.dataentity.IFunction;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;

public final class BatchOrmAction<DataT, OidT> implements Iterable<DataT> {
	private Iterable<OidT[]> _batchIds;
	private IFunction<OidT[], DataT[]> _func;
	private boolean _notFirstGet = false;

	public BatchOrmAction(Iterable<OidT[]> batchIds, IFunction<OidT[], DataT[]> func) {
		this._batchIds = batchIds;
		this._func = func;
	}

	public Iterator<DataT> iterator() {
		if (this._notFirstGet) {
			throw new ORMDesignException("??????",
					ResManager.loadKDString("对于大批量数据的操作，不支持对结果的多次枚举(ForEach操作)，因为这样会造成重复的数据库操作，考虑优化您的程序以避免多次枚举",
							"002032030001507", SubSystemType.BOS, new Object[0]));
		}

		this._notFirstGet = true;
		return new BatchOrmEnumerator<>(this, _func);
	}

	private static class BatchOrmEnumerator<DataT, OidT> implements Iterator<DataT> {
		private DataT _current;
		private Iterator<OidT[]> _enumerator;
		private DataT[] _currentValues;
		private int _currentIndex;
		private boolean _moveNextValue;
		private IFunction<OidT[], DataT[]> _func;

		public BatchOrmEnumerator(BatchOrmAction<DataT, OidT> batchOrmAction, IFunction<OidT[], DataT[]> func) {
			this._enumerator = batchOrmAction._batchIds.iterator();
			this._current = null;
			this._currentIndex = 0;
			this._moveNextValue = true;
			_func = func;
		}

		public boolean hasNext() {
			// Loads batches until one has unread elements or the source runs out, so batches whose
			// result array is empty are skipped.
			while (_moveNextValue && (this._currentValues == null || this._currentIndex >= this._currentValues.length)) {
				_moveNextValue = GetNextResult();
			}
			return _moveNextValue;
		}

		public DataT next() {
			if (!_moveNextValue) {
				return null;
			}

			do {
				// If hasNext has already loaded a batch with unread elements, this is false and
				// the loop exits at once without running the function again.
				boolean success = this._currentValues == null || this._currentIndex >= this._currentValues.length;
				if (!success) {
					break;
				}
				_moveNextValue = GetNextResult();
				// When the source is exhausted, this returns null instead of throwing
				// NoSuchElementException.
				if (_moveNextValue == false) {
					return null;
				}
				if (_currentIndex < _currentValues.length) {
					break;
				}
			} while (_moveNextValue);

			_current = _currentValues[_currentIndex];
			_currentIndex++;
			return _current;
		}

		/**
		 * Loading a batch resets the read index to 0. When the source is exhausted, the state is
		 * cleared, so later calls to next return null.
		 */
		private boolean GetNextResult() {
			boolean isOK = _enumerator.hasNext();
			if (isOK) {
				this._currentValues = _func.apply(_enumerator.next());
				_currentIndex = 0;
			} else {
				_currentValues = null;
				_currentIndex = 0;
				_current = null;
			}

			return isOK;
		}

		/**
		 * Removes the last id batch from the source iterator, not a single result element.
		 */
		public void remove() {
			this._enumerator.remove();
		}
	}
}
