/*
 * Groups input rows in a hash map keyed by the evaluated group expressions and folds each row's
 * aggregate inputs into that group's state. It stops early once the number of groups passes a
 * limit. The caller runs build first, then getIterator, optionally sorted by key, and finally
 * close to empty the map. makeTargetRow turns each entry into a GroupByRow view over the stored
 * arrays.
 */
package kd.bos.algo.dataset.groupby;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.util.Aggregator;
import kd.bos.algo.util.ArrayKey;

public class LimitedHashGrouper {
    protected Iterator<Row> iter;

    protected Aggregator[] aggregators;

    protected boolean[] descs;

    protected RowMeta targetRowMeta;

    protected Calc[] groupCalcs;

    protected Calc[] aggCalcs;

    /**
     * Replaced by a TreeMap after sort, so later iteration follows key order.
     */
    private Map<ArrayKey, Object[]> map = new HashMap<ArrayKey, Object[]>();

    public LimitedHashGrouper(Iterator<Row> iter, Calc[] groupCalcs, boolean[] descs, Calc[] aggCalcs,
            Aggregator[] aggregators, RowMeta targetRowMeta) {
        this.iter = iter;
        this.groupCalcs = groupCalcs;
        this.descs = descs;
        this.aggCalcs = aggCalcs;
        this.aggregators = aggregators;
        this.targetRowMeta = targetRowMeta;
    }

    /**
     * Returns false when grouping stopped at the limit; unread rows stay in the input iterator and
     * the groups built so far stay in the map.
     */
    public boolean build(int limit) {
        return buildHashMap(limit);
    }

    private void processRow(Map<ArrayKey, Object[]> map, Row row) {
        Object[] keys = new Object[groupCalcs.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = groupCalcs[i].execute(row, null);
        }
        ArrayKey gk = new ArrayKey(keys);
        Object[] aggValues = map.get(gk);
        // A new group starts with null states, so each aggregator's appendValue must accept null
        // as the empty state; both branches then fold the row in the same way.
        if (aggValues == null) {
            aggValues = new Object[aggregators.length];
            for (int i = 0; i < aggregators.length; i++) {
                Object v = aggCalcs[i].execute(row, null);
                aggValues[i] = aggregators[i].appendValue(aggValues[i], v);
            }
            map.put(gk, aggValues);
        } else {
            for (int i = 0; i < aggregators.length; i++) {
                Object v = aggCalcs[i].execute(row, null);
                aggValues[i] = aggregators[i].appendValue(aggValues[i], v);
            }
        }
    }

    private boolean buildHashMap(int limit) {
        while (iter.hasNext()) {
            // The size is checked before each row, so the map can reach limit + 1 groups. With
            // limit 2, a third distinct key is still added, and false is returned only if another
            // row follows.
            if (map.size() > limit) {
                return false;
            }
            Row row = iter.next();
            processRow(map, row);
        }
        return true;
    }

    private void sort() {

        // The comparator compares as many key positions as descs has entries.
        TreeMap<ArrayKey, Object[]> tm = new TreeMap<ArrayKey, Object[]>(new ArrayKeyComparator(descs));
        if (map != null) {
            Iterator<Map.Entry<ArrayKey, Object[]>> iter = map.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<ArrayKey, Object[]> entry = iter.next();
                tm.put(entry.getKey(), entry.getValue());
            }
            map.clear();
        }
        map = tm;
    }

    public InnerRowIterator getIterator(boolean sort) {
        if (sort) {
            sort();
        }
        final Iterator<Map.Entry<ArrayKey, Object[]>> mapIter = map.entrySet().iterator();
        return new InnerRowIterator() {
            @Override
            public boolean _hasNext() {
                return mapIter.hasNext();
            }

            @Override
            public Row _next() {
                Map.Entry<ArrayKey, Object[]> entry = mapIter.next();
                // Final aggregate values are computed only when the returned row is read.
                return makeTargetRow(entry.getKey(), entry.getValue());
            }
        };
    }

    public void close() {
        if (map != null) {
            map.clear();
        }
    }

    protected Row makeTargetRow(ArrayKey groupKeys, Object[] aggValues) {
        return new GroupByRow(targetRowMeta, groupKeys, aggValues, aggregators);
    }

}
