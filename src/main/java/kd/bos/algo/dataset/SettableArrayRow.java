package kd.bos.algo.dataset;

import kd.bos.algo.RowMeta;

/**
 * A row whose values are set one by one and which is reused for the next row; values() and
 * persist() therefore copy.
 */
public class SettableArrayRow extends AbstractRow {

	private static final long serialVersionUID = 1L;
	private final RowMeta rowMeta;
	private final Object[] values;

	public SettableArrayRow(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
		this.values = new Object[rowMeta.getFieldCount()];
	}

	public void setValue(int index, Object value) {
		values[index] = value;
	}

	@Override
	public Object get(int index) {
		return values[index];
	}

	@Override
	public int size() {
		return values.length;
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
