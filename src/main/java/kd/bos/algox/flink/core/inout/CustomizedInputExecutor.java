/*
 * Pulls Object arrays from the iterator a CustomizedInput creates on open and converts each into a
 * RowX. It closes the input when the split is done.
 */
package kd.bos.algox.flink.core.inout;

import java.util.Iterator;

import kd.bos.algo.DataType;
import kd.bos.algo.CustomizedInput;
import kd.bos.algox.InputExecutor;
import kd.bos.algox.RowX;

/**
 * Reads the Object arrays a CustomizedInput iterates.
 */
public class CustomizedInputExecutor extends InputExecutor {
    private CustomizedInput customizedInput;
    private transient Iterator<Object[]> iterator;

    public CustomizedInputExecutor(CustomizedInput input) {
        super(input, input.getRowMeta());
        this.customizedInput = input;
    }

    @Override
    public void open() {
        iterator = customizedInput.createIterator();
    }

    @Override
    public RowX next(RowX out) {
        Object[] values = iterator.next();
        // The bound is the row size, not the array length. A shorter array throws
        // ArrayIndexOutOfBoundsException, and extra values are ignored.
        for (int pos = 0; pos < out.size(); pos++) {
            out.set(pos, dataTypes == null ? values[pos] : DataType.convertValue(dataTypes[pos], values[pos]));
        }
        return out;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public void close() {
        iterator = null;
        // The input itself is closed too, not only the iterator.
        customizedInput.close();
    }
}
