/*
 * Turns each Object array of a CollectionInput into a RowX, converting values when the executor
 * has data types.
 */
package kd.bos.algox.flink.core.inout;

import java.util.Iterator;

import kd.bos.algo.DataType;
import kd.bos.algo.input.CollectionInput;
import kd.bos.algox.InputExecutor;
import kd.bos.algox.RowX;

/**
 * Reads the Object arrays of a collection.
 */
public class CollectionInputExecutor extends InputExecutor {
    private CollectionInput collectionInput;
    private transient Iterator<Object[]> iterator;

    public CollectionInputExecutor(CollectionInput input) {
        super(input, input.getRowMeta());
        this.collectionInput = input;
    }

    @Override
    public void open() {
        iterator = collectionInput.getCollection().iterator();
    }

    @Override
    public RowX next(RowX out) {
        Object[] values = iterator.next();
        // Copies out.size() values. A shorter array throws ArrayIndexOutOfBoundsException, and
        // extra values are dropped. With dataTypes null, values pass unchanged.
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
        // Only drops the iterator. The collection stays with the input, so a later open iterates
        // it again from its first element.
        iterator = null;
    }
}
