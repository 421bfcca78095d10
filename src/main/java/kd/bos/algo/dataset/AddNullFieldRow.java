/*
 * Widens a row to a larger metadata layout: size follows the new metadata, while positions at or
 * past the inner row's count are padded. E.g. a 3-value inner row under 5-field metadata gives [a,
 * b, c, null, null] from values().
 */
package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

// Fields beyond the inner row's size read as null.
public class AddNullFieldRow extends AbstractRow {

    private RowMeta rowMeta;
    private Row innerRow;
    private int innerFieldCount;

    public AddNullFieldRow(RowMeta rowMeta, Row innerRow) {
        this.rowMeta = rowMeta;
        this.innerRow = innerRow;
        // The inner count is captured once here, so later changes to the inner row's size do not
        // move the padding boundary.
        this.innerFieldCount = innerRow.size();
    }

    @Override
    public int size() {
        return rowMeta.getFieldCount();
    }

    @Override
    public Object get(int index) {
        if (index >= innerFieldCount)
            return null;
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
