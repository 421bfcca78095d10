/*
 * Static constructors for rows. Value arrays become PersistedArrayRow, converted to the field
 * types by default. A ResultSet becomes a cursor-backed row, and an existing row can be relabeled
 * with new metadata.
 */
package kd.bos.algo.dataset;

import java.sql.ResultSet;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class RowFactory {

    public static Row createRow(RowMeta rowMeta, Object[] values) {
        // Converting by default coerces each value to its metadata type, changing the caller's
        // array in place.
        return createRow(rowMeta, values, true);
    }
    
    /**
     * Converts the array in place using each position's data type; the caller's array is modified
     * and no row is created.
     */
    public static void convert(RowMeta rowMeta, Object[] values) {
    	for (int i = 0; i < values.length; i++) 
    		values[i] = rowMeta.getDataType(i).convertValue(values[i]);
    }
    
    public static Row createRow(RowMeta rowMeta, Object[] values, boolean needConvert) {
        return new PersistedArrayRow(rowMeta, values, needConvert);
    }

    public static PersistedRow createPersistedRow(RowMeta rowMeta, Object[] values, boolean needConvert) {
        return new PersistedArrayRow(rowMeta, values, needConvert);
    }
    
    public static Row createNewMetaRow(RowMeta rowMeta, Row innerRow) {
    	return new NewMetaRow(rowMeta, innerRow);
    }

    public static Row createRow(RowMeta rowMeta, ResultSet rs) {
        // The returned row reads the result set's current cursor position lazily rather than
        // copying it.
        return new ResultSetRowImpl(rowMeta, rs);
    }
}
