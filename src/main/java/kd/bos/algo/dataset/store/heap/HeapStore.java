/*
 * Base class for in-memory row stores. Each store asks a shared HeapLimitPolicy before every
 * addRow and hands its row count back to the policy on close.
 */
package kd.bos.algo.dataset.store.heap;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.Store;

public abstract class HeapStore {
    private HeapLimitPolicy limitPolicy;

    public HeapStore(HeapLimitPolicy limitPolicy) {
        this.limitPolicy = limitPolicy;
    }

    public abstract void addRow(Row row);

    public abstract Iterator<Row> getResultIterator();

    public abstract Iterator<Row> getOriginalIterator();

    public abstract int getRowCount();

    public abstract Store toStore(RowMeta rowMeta);

    public void close() {
        int count = getRowCount();
        // An empty store releases nothing, so the policy is not called.
        if (count > 0) {
            limitPolicy.releaseRowCount(count);
        }
    }

    /**
     * 尝试写所有行，如果一些行写失败则会中断后续的写入，并返回失败的那一行
     */
    public Row writeIterator(Iterator<Row> iter) {
        while (iter.hasNext()) {
            Row row = iter.next();
            // Writing stops at the first rejected row, which is returned unwritten. The iterator
            // is already past that row, so only the rows after it remain. A null return means
            // every row was written.
            if (!write(row)) {
                return row;
            }
        }
        return null;
    }

    /**
     * 尝试写一行，如果本store判断不能装入此行，返回false，否则写入后返回true
     */
    public boolean write(Row row) {
        if (!limitPolicy.canAddRow(row)) {
            return false;
        }
        addRow(row);
        return true;
    }

}
