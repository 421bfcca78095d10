/*
 * Streams rows from an in-memory collection of value arrays, converting each through the parent's
 * row conversion. The row count is known up front, and close releases the collection according to
 * the shared reference count.
 */
package kd.bos.algo.streamsource;

import java.util.Collection;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.InnerRowIterator;

public class CollectionStreamSource extends IteratorStreamSource {

    private Collection<Object[]> collection;


    public CollectionStreamSource(Collection<Object[]> collection, RowMeta rowType){
        super(null, rowType);
        this.type = "Collection";
        this.collection = collection;
        this.rowCount = collection.size();
    }


    @Override
    public InnerRowIterator rowIterator() {
        // Unlike the parent, this makes a new iterator per call, so the collection can be read
        // more than once.
        return convertIterator(collection.iterator());
    }

    @Override
    public void close() {
        // getAndDecrement returns the count before decrementing. With ref at 1, the first close
        // leaves the collection and the second, seeing 0, drops it.
        int r = ref.getAndDecrement();
        if(r == 0){
            this.collection = null;
        }
    }
}
