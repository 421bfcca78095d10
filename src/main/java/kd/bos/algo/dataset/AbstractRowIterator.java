/*
 * Iterator skeleton that caches the answer of _hasNext, so repeated hasNext calls query the source
 * once per element. next calls _hasNext itself when needed and signals the end with AlgoException.
 */
package kd.bos.algo.dataset;

import java.util.Iterator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;

public abstract class AbstractRowIterator implements Iterator<Row> {

    /**
     * Null means the current element has not been checked yet; next resets it so the following
     * hasNext queries the source again.
     */
    private Boolean hasNexted = null;

    protected abstract boolean _hasNext();

    protected abstract Row _next();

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
        return next;
    }
}
