/*
 * Base for reading an Input as RowX rows: subclasses supply open, hasNext, next and close, and can
 * use convertToRowX to copy a Row into a RowX using the column types from the RowMeta.
 */
package kd.bos.algox;

import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public abstract class InputExecutor<I extends Input> {

    protected I input;
    protected RowMeta rowMeta;
    protected DataType[] dataTypes;

    public InputExecutor(I input, RowMeta rowMeta) {
        this.input = input;
        this.rowMeta = rowMeta;
        if (rowMeta != null) {
            this.dataTypes = rowMeta.getDataTypes();
        }
    }

    public abstract void open();

    public abstract RowX next(RowX out);

    public abstract boolean hasNext();

    public abstract void close();
    
    /**
     * Copies out.size() columns by position, so row and dataTypes must cover that many; with a
     * null RowMeta values go across unconverted.
     */
    public void convertToRowX(RowX out, Row row) {
        if (dataTypes == null) {
            for (int pos = 0; pos < out.size(); pos++) {
                out.set(pos, row.get(pos));
            }
        }
        else {
            for (int pos = 0; pos < out.size(); pos++) {
                out.set(pos, DataType.convertValue(dataTypes[pos], row.get(pos)));
            }
        }
    }
}
