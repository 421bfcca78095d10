/*
 * Wraps a caller-supplied collection of Object arrays with the RowMeta that describes their
 * columns, so that InputExecutorFactoryImpl can pair it with a CollectionInputExecutor.
 */
package kd.bos.algo.input;

import java.util.Collection;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class CollectionInput implements Input {
    private static final long serialVersionUID = 1L;
    private RowMeta rowMeta;
    /**
     * The collection reference is stored as given, so later changes the caller makes to it are
     * visible here.
     */
    private Collection<Object[]> collection;
    public CollectionInput(RowMeta rowMeta, Collection<Object[]> collection) {
        this.rowMeta = rowMeta;
        this.collection = collection;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public Collection<Object[]> getCollection() {
        return collection;
    }

}
