/*
 * An output marker with no row metadata; getRowMeta() returns null.
 */
package kd.bos.algo.output;

import kd.bos.algo.RowMeta;

public class PrintOutput extends AbstractOutput {
	private static final long serialVersionUID = -3764856496070937436L;

	@Override
	public RowMeta getRowMeta() {
		return null;
	}

}
