/*
 * Turns an iterator of value arrays into rows built from the given RowMeta. The iterator can be
 * walked only once, so the wrapper is built on first request and shared by later callers.
 */
package kd.bos.algo.streamsource;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;

public class IteratorStreamSource extends StreamSource {

    private Iterator<Object[]> iterator;

    protected RowMeta rowMeta;

    /**
     * Left at -1 here and set to a real count only by subclasses that know one.
     */
    protected int  rowCount = -1; // 初始化可能是 -1

    private InnerRowIterator innerRowIterator;

    public IteratorStreamSource(Iterator<Object[]> iterator, RowMeta rowMeta){
        this.type = "Iterator";
        this.iterator = iterator;
        this.rowMeta = rowMeta;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public InnerRowIterator rowIterator() {
        // Cached so repeated calls share one cursor rather than wrapping the same iterator twice.
        if(this.innerRowIterator == null) {
            this.innerRowIterator = convertIterator(iterator);
        }
        return this.innerRowIterator;
    }

    @Override
    public void close() {
        // A wrapper already returned by rowIterator keeps its own reference, so it can still read
        // after close.
        this.iterator = null;
    }

    /**
     * The parameter is captured by the anonymous class, so subclasses can wrap a fresh iterator
     * each time.
     */
    protected InnerRowIterator convertIterator(Iterator<Object[]> iterator){
        return new InnerRowIterator() {
            @Override
            public boolean _hasNext() {
                return iterator.hasNext();
            }

            @Override
            public Row _next() {
                return convertRow(iterator.next());
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    protected Row convertRow(Object[] values){
        return RowFactory.createRow(rowMeta, values);
    }
}
