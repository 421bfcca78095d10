/*
 * Overlays one computed value on an existing row: reading newIndex asks the supplier, and every
 * other position is read from the inner row at the same index. The supplier is called on each
 * read, so values() and repeated gets can see different values if it changes.
 */
package kd.bos.algo.dataset;

import java.util.function.Supplier;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class NewFieldRow extends AbstractRow {

	private RowMeta rowMeta;
	private Row innerRow;
	private int newIndex;
	private Supplier<Object> valueSupplier;

	public NewFieldRow(RowMeta rowMeta, Row innerRow, int newIndex, Supplier<Object> valueSupplier) {
		this.rowMeta = rowMeta;
		this.innerRow = innerRow;
		this.newIndex = newIndex;
		this.valueSupplier = valueSupplier;
	}

	@Override
	public int size() {
		return rowMeta.getFieldCount();
	}

	@Override
	public Object get(int index) {
		// Other indexes pass through unchanged, so the inner row must share the new metadata's
		// positions for every field except newIndex.
		if (index == newIndex)
			return getNewValue();
		else
			return innerRow.get(index);
	}

	private Object getNewValue() {
		// A null supplier makes the new field read as null.
		if (valueSupplier != null)
			return valueSupplier.get();
		else
			return null;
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
