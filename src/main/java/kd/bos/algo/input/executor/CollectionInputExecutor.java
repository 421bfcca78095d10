/*
 * Turns each Object array of a CollectionInput into a row. open() must run before hasNext() or
 * next(). The iterator is transient, so it is created fresh in open().
 */
package kd.bos.algo.input.executor;

import java.util.Iterator;

import kd.bos.algo.InputExecutor;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.input.CollectionInput;

/**
 * Input executor for a collection of Object arrays.
 *
 */
public class CollectionInputExecutor extends InputExecutor<CollectionInput> {
    private transient Iterator<Object[]> iterator;

    public CollectionInputExecutor(CollectionInput input) {
        super(input, input.getRowMeta());
    }

    @Override
    public void open() {
        iterator = input.getCollection().iterator();
    }

    @Override
    public Row next() {
        // At the end of the collection this returns null instead of throwing.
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
        // Only the iterator is dropped; the collection is left as it is.
        iterator = null;
    }
}
