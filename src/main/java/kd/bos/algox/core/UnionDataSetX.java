/*
 * Joins two sources into one node whose row meta is that of getSource(); columns are not compared
 * here.
 */
package kd.bos.algox.core;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;

public class UnionDataSetX extends AbstractDataSetX {

	public UnionDataSetX(JobContext context, DataSetX source1, DataSetX source2) {
		super(context, source1, source2);
	}

	protected RowMeta createRowMeta() {
		return ((AbstractDataSetX) getSource()).getRowMeta();
	}

}
