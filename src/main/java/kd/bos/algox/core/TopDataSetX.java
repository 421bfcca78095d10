/*
 * Keeps a row count n for the source and reports the source's row meta unchanged; n is not checked
 * here.
 */
package kd.bos.algox.core;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;

public class TopDataSetX extends AbstractDataSetX {

	private int n;

	public TopDataSetX(JobContext context, DataSetX source, int n) {
		super(context, source);
		this.n = n;
	}

	protected RowMeta createRowMeta() {
		return ((AbstractDataSetX) getSource()).getRowMeta();
	}

	public int getN() {
		return n;
	}
}
