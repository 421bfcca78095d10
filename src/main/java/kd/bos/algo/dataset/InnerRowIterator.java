/*
 * Base iterator for data set internals. It caches the answer of _hasNext until next consumes it,
 * reports the end as AlgoException, and records whether any element has been taken. wrapper adapts
 * a plain row Iterator and returns InnerRowIterator instances unchanged, so they are never wrapped
 * twice.
 */
package kd.bos.algo.dataset;

import java.util.Iterator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;

public abstract class InnerRowIterator implements Iterator<Row> {

    /**
     * Shared iterator with no rows; its hasItered stays false because next can never succeed on
     * it.
     */
    public static InnerRowIterator EMPTY = new EmptyInnerRowIterator();

    public static InnerRowIterator wrapper(Iterator<Row> iter) {
        if (iter instanceof InnerRowIterator)
            return (InnerRowIterator) iter;
        else
            return new InnerRowIteratorWrapper(iter);
    }

    protected abstract boolean _hasNext();

    protected abstract Row _next();

    private Boolean hasNexted = null;
    /**
     * Set on the first successful next and never reset, so it tells whether any row was consumed.
     */
    private boolean hasItered = false;

    @Override
    public boolean hasNext() {
        if (hasNexted != null)
            return hasNexted;
        boolean b = _hasNext();
        hasNexted = b;
        return b;
    }

    @Override
    public Row next() {
        if (hasNexted == null)
            hasNext();
        if (!hasNexted)
            throw new AlgoException("EOF of dataset.");
        Row next = _next();
        hasNexted = null;
        hasItered = true;
        return next;
    }
    
    public boolean hasItered() {
        return hasItered;
    }
}
