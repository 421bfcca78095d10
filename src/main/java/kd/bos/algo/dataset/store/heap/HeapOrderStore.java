/*
 * Buffers persisted rows in memory and sorts them on demand by several column indexes, each
 * ascending or descending. The sort runs once, on the first getResultIterator call.
 * getOriginalIterator returns the list in its current order, which is arrival order only until
 * that sort. Row admission and limit release come from HeapStore.
 */
package kd.bos.algo.dataset.store.heap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.store.ListStore;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.util.AlgoUtil;

public class HeapOrderStore extends HeapStore {

    private ArrayList<Row> list;

    /**
     * These are the column positions, compared in order. descs[i] gives the direction for
     * orderIndexes[i], so descs needs at least as many entries.
     */
    private int[] orderIndexes;

    private boolean[] descs;
    
    private boolean sorted;

    public HeapOrderStore(HeapLimitPolicy limitPolicy, int[] orderIndexes, boolean[] descs) {
        super(limitPolicy);
        list = new ArrayList<>();
        this.orderIndexes = orderIndexes;
        this.descs = descs;
    }

    @Override
    public void addRow(Row row) {
        // The list stores whatever persist returns, not the row object that was passed in.
        list.add(((AbstractRow) row).persist());
    }

    @Override
    public Iterator<Row> getResultIterator() {
        if (!sorted) {
            doSort();
            // The flag keeps later calls from sorting again, so repeated iterators share one
            // order.
            sorted = true;
        }
        return list.iterator();
    }

    private void doSort() {
        list.sort(new MyComparator());
    }

    @Override
    public Iterator<Row> getOriginalIterator() {
        return list.iterator();
    }

    @Override
    public void close() {
        // super.close reads getRowCount to release rows, so it must run before the list is nulled.
        // After close, getRowCount and both iterators fail on the null list.
        super.close();
        list = null;
    }

    @Override
    public int getRowCount() {
        return list.size();
    }

    class MyComparator implements Comparator<Row> {

        private int len;

        public MyComparator() {
            len = orderIndexes.length;
        }

        @Override
        public int compare(Row row1, Row row2) {
            for (int i = 0; i < len; i++) {
                Object o1 = row1.get(HeapOrderStore.this.orderIndexes[i]);
                Object o2 = row2.get(HeapOrderStore.this.orderIndexes[i]);
                if (o1 == null) {
                    if (o2 != null) {
                        return descs[i] ? 1 : -1;
                    }
                } else {
                    if (o2 == null) {
                        return descs[i] ? -1 : 1;
                    }
                    // Two Numbers of any classes go through AlgoUtil.compareNumber. A Number
                    // paired with a non-Number throws instead of being ordered.
                    if (o1 instanceof Number && o2 instanceof Number) {
						int r = AlgoUtil.compareNumber((Number) o1, (Number) o2);
                        if (r != 0) {
                            return descs[i] ? -1*r : r;
                        }
                    } else {
                        if (o1 instanceof Number && !(o2 instanceof Number)) {
                            throw new AlgoException("Value not compatible," + o1 + "(" + o1.getClass() + ")<>" + o2 + "("
                                    + o2.getClass() + ")");
                        }
                        if (!(o1 instanceof Number) && o2 instanceof Number) {
                            throw new AlgoException("Value not compatible," + o1 + "(" + o1.getClass() + ")<>" + o2 + "("
                                    + o2.getClass() + ")");
                        }
                        // Not Number and not Number
                        if (!(o1 instanceof Comparable)) {
                            throw new AlgoException("Value not be comparable:" + o1);
                        }
                        // Other values use o1's natural order, and descending negates the result.
                        // For example, "a" vs "b" gives a negative r, which becomes positive when
                        // descending.
                        int r = ((Comparable) o1).compareTo(o2);
                        if (r != 0) {
                            return descs[i] ? -1*r : r;
                        }
                    }
                }
            }
            return 0;
        }

    }

	@Override
	public Store toStore(RowMeta rowMeta) {
		 // Sorting here means the ListStore receives the rows in sorted order.
		 if (!sorted) {
             doSort();
         }
		return new ListStore(rowMeta,list);
	}
}
