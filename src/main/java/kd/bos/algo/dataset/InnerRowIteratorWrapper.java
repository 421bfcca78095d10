/*
 * Adapts a plain row Iterator to InnerRowIterator by delegating _hasNext and _next, so the base
 * class's caching and hasItered tracking apply to it.
 */
package kd.bos.algo.dataset;

import java.util.Iterator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;

public class InnerRowIteratorWrapper extends InnerRowIterator {

    private Iterator<Row> iter;

    InnerRowIteratorWrapper(Iterator<Row> iter) {
        // Iterators that are already InnerRowIterator are refused here; InnerRowIterator.wrapper
        // returns such iterators directly instead.
        if (iter instanceof InnerRowIterator)
            throw new AlgoException("TODO");
        this.iter = iter;
    }

    @Override
    protected boolean _hasNext() {
        return iter.hasNext();
    }

    @Override
    protected Row _next() {
        return iter.next();
    }
}
