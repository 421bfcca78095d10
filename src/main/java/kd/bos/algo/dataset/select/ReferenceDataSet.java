/*
 * Passes the single input through unchanged: its row meta and iterator come straight from input 0,
 * so no row is copied or transformed.
 */
package kd.bos.algo.dataset.select;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;

/**
 * It's just a Dataset tag, not actual transform data.
 */
public class ReferenceDataSet extends AbstractDataSet {

	protected ReferenceDataSet(AbstractDataSet child) {
		super("Reference", child);
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return getInput(0).getRowMeta();
	}

	@Override
	protected InnerRowIterator createIterator() {
		checkClosed();
		return getInput(0).innerIterator();
	}

	/**
	 * Nothing to release here, and the input is not closed by this method.
	 */
	@Override
	public void realClose() {

	}

}
