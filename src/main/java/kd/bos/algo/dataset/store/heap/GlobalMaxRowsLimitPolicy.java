/*
 * Caps the total row count across every store that shares this policy. Each admitted row raises a
 * synchronized counter, and closing stores subtract their rows from it.
 */
package kd.bos.algo.dataset.store.heap;

import kd.bos.algo.Row;

public class GlobalMaxRowsLimitPolicy implements HeapLimitPolicy {

	private int count=0;
	private int limit;
	public GlobalMaxRowsLimitPolicy(int limit) {
		this.limit=limit;
	}
	@Override
	public synchronized boolean canAddRow(Row row) {
		if(count<limit) {
			count++;
			return true;
		}
		return false;
		
	}

	@Override
	public synchronized void releaseRowCount(int rowCount) {
		count-=rowCount;
	}

	public synchronized void setMaxRowsLimit(int limit) {
		this.limit=limit;
	}
	
	
}
