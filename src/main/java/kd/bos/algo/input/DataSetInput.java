/*
 * Wraps an existing DataSet as an input, optionally with an explicit RowMeta that takes the place
 * of the DataSet's own.
 */
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class DataSetInput implements Input {
    private static final long serialVersionUID = 4994848568634223232L;
    private DataSet dataSet;
    private RowMeta rowMeta;

    public DataSetInput(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public DataSetInput(DataSet dataSet, RowMeta rowMeta) {
        this.dataSet = dataSet;
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getRowMeta() {
        // A RowMeta passed to the two-argument constructor wins. With the one-argument constructor
        // this field is null, so the DataSet's metadata is read on every call.
        if (rowMeta != null) {
            return rowMeta;
        } else {
            return dataSet.getRowMeta();
        }
    }

    public DataSet getDataSet() {
        return this.dataSet;
    }

}
