/*
 * Overlays a fixed value on an existing row: position newIndex returns the value given at
 * construction, and every other index is read from the inner row unchanged. Size follows the
 * metadata, not the inner row.
 */
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class NewFieldValueRow extends AbstractRow {

	private RowMeta rowMeta;
	private Row innerRow;
	private int newIndex;
	private Object value;

	public NewFieldValueRow(RowMeta rowMeta, Row innerRow, int newIndex, Object value) {
		this.rowMeta = rowMeta;
		this.innerRow = innerRow;
		this.newIndex = newIndex;
		// The value is held by reference and returned on every read with no conversion to the
		// metadata's field type.
		this.value = value;
	}

	@Override
	public int size() {
		return rowMeta.getFieldCount();
	}

	@Override
	public Object get(int index) {
		if (index == newIndex)
			return value;
		else
			return innerRow.get(index);
	}

	@Override
	public Object[] values() {
		return defaultConvertValues();
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

}
