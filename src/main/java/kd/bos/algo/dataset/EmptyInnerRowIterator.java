/*
 * Iterator with no rows: hasNext is always false, so next throws the base class's EOF error before
 * _next is reached.
 */
package kd.bos.algo.dataset;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;

public class EmptyInnerRowIterator extends InnerRowIterator {

    @Override
    protected boolean _hasNext() {
        return false;
    }

    @Override
    protected Row _next() {
        throw new AlgoException("Empty dataset");
    }
}
