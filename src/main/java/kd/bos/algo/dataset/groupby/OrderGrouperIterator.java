/*
 * Merges partial aggregate rows that have been sorted by group key, one output row for each run of
 * equal keys. Each input row holds the key in its first groupLength columns, followed by one
 * partial aggregate per aggregator. Partials are combined with appendAggregator, not with
 * appendValue. The lookahead and emit logic matches OrderBasedGroupByIterator: a pending key and
 * its partials, and a null key once the last group is returned.
 */
package kd.bos.algo.dataset.groupby;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.util.Aggregator;
import kd.bos.algo.util.ArrayKey;

/**
 * 
 * Batch group by input rows by group by columns, and then compute aggregate results.
 * 
 */
class OrderGrouperIterator extends InnerRowIterator {

    private Iterator<Row> iter;

    protected Aggregator[] aggregators;
    protected boolean[] descs;

    protected RowMeta targetRowMeta;
    
    private Object[] firstIterAggValues = null;
    private ArrayKey firstIterGroupKeys = null;
    
    /**
     * Both lengths fix the positional layout of the input rows, keys first and aggregates after
     * them.
     */
    private int groupLength;
    private int aggLength;

    public OrderGrouperIterator(Iterator<Row> iter, int groupLength, Aggregator[] aggregators, RowMeta targetRowMeta) {
        this.iter = iter;
        this.groupLength = groupLength;
        // The aggregators array must not be null, because its length is read here.
        this.aggLength = aggregators.length;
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

    public boolean firstIter() {
        if (!iter.hasNext()) {
            return false;
        }
        nextRow();
        return true;
    }

    private void nextRow() {
        Row row = iter.next();
        Object[] keys = new Object[groupLength];
        for (int i = 0; i < groupLength; i++) {
            // Keys are read by position, so the input must put the group columns first and in the
            // same order as the output meta.
            keys[i] = row.get(i);
        }
        ArrayKey gk = new ArrayKey(keys);
        firstIterGroupKeys = gk;
        
        Object[] aggValues = new Object[aggLength];
        for (int i = 0; i < aggLength; i++) {
            // Aggregate i is found at column groupLength + i. For example, with 2 group columns,
            // aggregate 1 is read from column 3.
            Object v = row.get(groupLength + i);
            // Starting from a null accumulator, appendAggregator takes in the first partial. Later
            // calls combine it with further partials for the same key.
            aggValues[i] = aggregators[i].appendAggregator(aggValues[i], v);
        }
        firstIterAggValues = aggValues;
    }

    public Row nextGroup() {
        if (!_hasNext()) {
            return null;
        }
        if (iter.hasNext()) {
            do {
                Row row = iter.next();
                Object[] keys = new Object[groupLength];
                for (int i = 0; i < groupLength; i++) {
                    keys[i] = row.get(i);
                }
                ArrayKey gk = new ArrayKey(keys);
                // A change of key ends the run. The pending group is returned, and this row's
                // partials seed the next group.
                if (!gk.equals(firstIterGroupKeys)) {
                    Row targetRow = makeTargetRow(firstIterGroupKeys, firstIterAggValues);
                    Object[] aggValues = new Object[aggLength];
                    for (int i = 0; i < aggLength; i++) {
                        Object v = row.get(groupLength + i);
                        aggValues[i] = aggregators[i].appendAggregator(aggValues[i], v);
                    }
                    firstIterGroupKeys = gk;
                    firstIterAggValues = aggValues;
                    return targetRow;
                } else {
                    for (int i = 0; i < aggLength; i++) {
                        Object v = row.get(groupLength + i);
                        firstIterAggValues[i] = aggregators[i].appendAggregator(firstIterAggValues[i], v);
                    }
                }
            } while (iter.hasNext());
        }
        // At end of input, the last pending group is returned and the key is nulled so that
        // _hasNext reports false.
        Row targetRow = makeTargetRow(firstIterGroupKeys, firstIterAggValues);
        firstIterGroupKeys = null;
        firstIterAggValues = null;
        return targetRow;
    }

    private Row makeTargetRow(ArrayKey groupKeys, Object[] aggValues) {
        return new GroupByRow(targetRowMeta, groupKeys, aggValues, aggregators);
    }

}
