/*
 * Data set named "Copy" over an existing store with a supplied row metadata; iteration checks that
 * the set is not closed and then reads the store through the base class's inner iterator.
 */
package kd.bos.algo.dataset;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.env.Environment;

public class CopiedDataSet extends AbstractDataSet {

	public CopiedDataSet(Environment env, RowMeta rowMeta, Store store) {
		super("Copy", env, store);
		this.rowMeta = rowMeta;
	}

	@Override
	public RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	@Override
	public InnerRowIterator createIterator() {
		checkClosed();
		return super.innerIterator();
	}

	/**
	 * Closing does no additional work in this class.
	 */
	@Override
	public void realClose() {
	}
}
