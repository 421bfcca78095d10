/*
 * Visits a data set tree depth-first, handling each input before its parent, and calls resolveSelf
 * on every node. The results returned for the inputs are dropped, and only the root's result is
 * returned.
 */
package kd.bos.algo.dataset.resolve;

import java.util.List;

import kd.bos.algo.dataset.AbstractDataSet;

public abstract class TraverResolver  implements Resolver{
	@Override
	public AbstractDataSet  resolve(AbstractDataSet dataSet) {
		if(dataSet == null) return null;
		List<AbstractDataSet> inputs = dataSet.getInputs();
		if(inputs != null) {
			for(AbstractDataSet input:inputs) {
				resolve(input);
			}
		}
		return resolveSelf(dataSet);
	}
	
	protected abstract AbstractDataSet resolveSelf(AbstractDataSet dataSet);
}
