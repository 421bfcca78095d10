/*
 * Decides whether a heap store may take one more row.
 */
package kd.bos.algo.dataset.store.heap;

import kd.bos.algo.Row;

public interface HeapLimitPolicy {
	
	public boolean canAddRow(Row row);
	
	/**
	 * 关闭后释放行数,全局限制策略需要实现此方法
	 */
	public void releaseRowCount(int rowCount);

}
