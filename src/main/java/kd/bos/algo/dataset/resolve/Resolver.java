/*
 * Defines a pass that takes a data set tree and returns its resolved data set.
 */
package kd.bos.algo.dataset.resolve;

import kd.bos.algo.dataset.AbstractDataSet;

public interface Resolver {
	public AbstractDataSet resolve(AbstractDataSet dataSet);
}
