/*
 * Turns a row stream already ordered by group key into one output row for each run of equal keys.
 * firstIterGroupKeys and firstIterAggValues hold the key and partial aggregates of the group being
 * built, and the constructor fills them from the first row. Each nextGroup call reads rows until
 * the key changes, returns the pending group, and starts a new one from the row that broke the
 * run. At end of input it returns the last group and nulls the key, which ends iteration. Equal
 * keys that are not adjacent yield separate output rows.
 */
package kd.bos.algo.dataset.groupby;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.util.Aggregator;
import kd.bos.algo.util.ArrayKey;

class OrderBasedGroupByIterator extends InnerRowIterator {

    private Iterator<Row> iter;

    protected Aggregator[] aggregators;
    protected boolean[] descs;

    protected RowMeta targetRowMeta;
    protected Calc[] groupCalcs;
    protected Calc[] aggCalcs;

    /**
     * The pending group's state: a null key means no group is left to return.
     */
    private Object[] firstIterAggValues = null;
    private ArrayKey firstIterGroupKeys = null;

    public OrderBasedGroupByIterator(Iterator<Row> iter, Calc[] groupCalcs, Calc[] aggCalcs, Aggregator[] aggregators, RowMeta targetRowMeta) {
        this.iter = iter;
        this.groupCalcs = groupCalcs;
        this.aggCalcs = aggCalcs;
        this.aggregators = aggregators;
        this.targetRowMeta = targetRowMeta;

        firstIter();
    }

    @Override
    public boolean _hasNext() {
        return firstIterGroupKeys != null;
    }

    @Override
    public Row _next() {
        return nextGroup();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * An empty source leaves the key null, so the iterator yields no rows. The constructor ignores
     * the return value.
     */
    public boolean firstIter() {
        if (!iter.hasNext()) {
            return false;
        }
        nextRow();
        return true;
    }

    private void nextRow() {
        Row row = iter.next();
        // Without group calcs, every row gets ArrayKey.empty, so the whole input folds into one
        // group.
        if (groupCalcs != null && groupCalcs.length > 0) {
            Object[] keys = new Object[groupCalcs.length];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = groupCalcs[i].execute(row, null);
            }
            ArrayKey gk = new ArrayKey(keys);
            firstIterGroupKeys = gk;
        } else {
            firstIterGroupKeys = ArrayKey.empty;
        }

        // Each accumulator starts as null, and appendValue builds the first partial value from it.
        Object[] aggValues = new Object[aggregators.length];
        for (int i = 0; i < aggregators.length; i++) {
            Object v = aggCalcs[i].execute(row, null);
            aggValues[i] = aggregators[i].appendValue(aggValues[i], v);
        }
        firstIterAggValues = aggValues;
    }

    public Row nextGroup() {
        if (!_hasNext()) {
            return null;
        }
        // Rows are read until the key differs from the pending one. Rows that match are folded
        // into firstIterAggValues in place.
        if (iter.hasNext()) {
            do {
                Row row = iter.next();
                ArrayKey gk;
                if (groupCalcs != null && groupCalcs.length > 0) {
                    Object[] keys = new Object[groupCalcs.length];
                    for (int i = 0; i < keys.length; i++) {
                        keys[i] = groupCalcs[i].execute(row, null);
                    }
                    gk = new ArrayKey(keys);
                } else {
                    gk = ArrayKey.empty;
                }
                if (!gk.equals(firstIterGroupKeys)) {
                    // The finished row is built before the pending state is replaced by the row
                    // that starts the next group.
                    Row targetRow = makeTargetRow(firstIterGroupKeys, firstIterAggValues);
                    Object[] aggValues = new Object[aggregators.length];
                    for (int i = 0; i < aggregators.length; i++) {
                        Object v = aggCalcs[i].execute(row, null);
                        aggValues[i] = aggregators[i].appendValue(aggValues[i], v);
                    }
                    firstIterGroupKeys = gk;
                    firstIterAggValues = aggValues;
                    return targetRow;
                } else {
                    for (int i = 0; i < aggregators.length; i++) {
                        Object v = aggCalcs[i].execute(row, null);
                        firstIterAggValues[i] = aggregators[i].appendValue(firstIterAggValues[i], v);
                    }
                }
            } while (iter.hasNext());
        }
        // This point is reached only when the source is exhausted. Example: keys A, A, B give A
        // (two rows folded) on the first call, then B on the second call, after which the key is
        // nulled.
        Row targetRow = makeTargetRow(firstIterGroupKeys, firstIterAggValues);
        firstIterGroupKeys = null;
        firstIterAggValues = null;
        return targetRow;
    }

    private Row makeTargetRow(ArrayKey groupKeys, Object[] aggValues) {
        // The row receives the raw partial values along with the aggregators that produced them.
        return new GroupByRow(targetRowMeta, groupKeys, aggValues, aggregators);
    }

}
