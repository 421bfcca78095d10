/*
 * Array-backed row that holds its values directly and is the snapshot form produced by persist and
 * RowFactory. values() returns the internal array itself, so writes through that array change the
 * row.
 */
package kd.bos.algo.dataset;

import java.io.Serializable;
import java.util.Arrays;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

public class PersistedArrayRow extends AbstractRow implements PersistedRow, Serializable {

    private static final long serialVersionUID = -1553549880415022925L;
    private final RowMeta rowMeta;
    private Object[] values;

    public PersistedArrayRow(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
        this.values = new Object[rowMeta.getFieldCount()];
    }

    /**
     * The caller's array is kept, not copied; with needConvert each entry is replaced in place by
     * the value converted to the field type at the same position, so the caller sees the converted
     * values too.
     */
    public PersistedArrayRow(RowMeta rowMeta, Object[] values, boolean needConvert) {
        this.rowMeta = rowMeta;
        this.values = values;
        
        if (needConvert) {
            // The loop runs over values.length and reads the field at each index, so the array
            // must not be longer than the metadata's field count.
            for (int i = 0; i < values.length; i++) {
            	values[i] = DataType.convertValue(rowMeta.getField(i).getDataType(), values[i]);
            }
        }
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public int size() {
        // Size is the array length, which the one-argument constructor sets equal to the field
        // count.
        return values.length;
    }
    
    @Override
	public Object[] values() {
		return values;
	}
    
    @Override
    public String toString() {
        return Arrays.toString(values);
    }

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}
}
