/*
 * Turns each Object array from a CustomizedInput's iterator into a row. open() must run first,
 * because the iterator only exists after createIterator().
 */
package kd.bos.algo.input.executor;

import java.util.Iterator;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.InputExecutor;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.RowFactory;

/**
 * Input executor for a CustomizedInput: rows are the Object arrays of its iterator.
 *
 */
public class CustomizedInputExecutor extends InputExecutor<CustomizedInput> {
    private transient Iterator<Object[]> iterator;

    public CustomizedInputExecutor(CustomizedInput input) {
        super(input, input.getRowMeta());
    }

    @Override
    public void open() {
        iterator = input.createIterator();
    }

    @Override
    public Row next() {
        // At the end of the input this returns null instead of throwing.
        if (!iterator.hasNext()) {
            return null;
        }
        return RowFactory.createRow(rowMeta, iterator.next());
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public void close() {
        // Closes the input itself, so it can release what its iterator used; the iterator field is
        // kept.
        input.close();
    }
}
