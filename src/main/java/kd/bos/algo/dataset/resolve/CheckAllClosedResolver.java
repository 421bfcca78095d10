/*
 * Walks a data set tree, inputs first, and throws at the first data set not yet closed. If all are
 * closed, it returns each node unchanged.
 */
package kd.bos.algo.dataset.resolve;

import kd.bos.algo.AlgoException;
import kd.bos.algo.dataset.AbstractDataSet;

public class CheckAllClosedResolver  extends TraverResolver{
	
	@Override
	protected AbstractDataSet resolveSelf(AbstractDataSet dataset) {
		if(!dataset.isClosed()) {
			throw AlgoException.create("[%s] not closed.",dataset.toString());
		}
		return dataset;
	}

}
