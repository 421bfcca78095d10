/*
 * Records global sort keys for the source, turning each expression string into a field name and a
 * descending flag; the row meta is the source's, unchanged.
 */
package kd.bos.algox.core;

import com.google.common.base.Preconditions;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;

public class SortGlobalDataSetX extends AbstractDataSetX {

	private String[] fields;
	private boolean[] desces;

	public SortGlobalDataSetX(JobContext context, DataSetX source, String[] exprs) {
		super(context, source);
		Preconditions.checkArgument(exprs != null && exprs.length > 0, "sort exprs can't be null.");
		parse(exprs);
	}

	private void parse(String[] exprs) {
		fields = new String[exprs.length];
		desces = new boolean[exprs.length];
		for (int i = 0; i < exprs.length; i++) {
			// Splits on single spaces, so "amount desc" is descending and a lone "amount" is
			// ascending. Any second part other than "asc" (any case), even "", counts as
			// descending.
			String[] parts = exprs[i].split(" ");
			fields[i] = parts[0];
			boolean asc;
			if (parts.length > 1) {
				asc = "asc".equalsIgnoreCase(parts[1]);
			} else {
				asc = true;
			}
			desces[i] = !asc;
		}
	}

	protected RowMeta createRowMeta() {
		return ((AbstractDataSetX) getSource()).getRowMeta();
	}

	public String[] getFields() {
		return fields;
	}

	public boolean[] getDesces() {
		return desces;
	}

}
