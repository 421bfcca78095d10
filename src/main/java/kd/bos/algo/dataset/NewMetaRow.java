/*
 * Relabels a row with different metadata: values, size and persist come from the wrapped row,
 * while getRowMeta returns the metadata held here. Both can be replaced through setters so one
 * instance can be reused across rows.
 */
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class NewMetaRow extends AbstractRow {

	private RowMeta rowMeta;
	private Row row;

	public NewMetaRow(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}
	
	public NewMetaRow(RowMeta rowMeta, Row row) {
		this.rowMeta = rowMeta;
		this.row = row;
	}

	@Override
	public int size() {
		// Size comes from the wrapped row, not from rowMeta, so the two counts can differ.
		return row.size();
	}

	@Override
	public Object get(int index) {
		return row.get(index);
	}
	
	@Override
	public AbstractRow persist() {
		// Delegates to the inner row, so the snapshot carries the inner row's metadata rather than
		// the one held here; the inner row must be an AbstractRow or the cast fails.
		return ((AbstractRow)row).persist();
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

	public void setRowMeta(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	public void setRow(Row row) {
		this.row = row;
	}
	
	@Override
	public Object[] values() {
	 return defaultConvertValues();
	}
}
