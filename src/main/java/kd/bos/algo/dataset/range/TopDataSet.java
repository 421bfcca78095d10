/*
 * Keeps only the first length rows of its input, as a range that starts at 0.
 */
package kd.bos.algo.dataset.range;

import kd.bos.algo.dataset.AbstractDataSet;

public class TopDataSet extends RangeDataSet{
	public TopDataSet(AbstractDataSet dataSet, int length) {
		super("Top", dataSet,0,length);
	}
}
