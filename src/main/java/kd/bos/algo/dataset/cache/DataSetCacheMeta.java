/*
 * Describes one saved cached dataset so it can be read back in ranges, found again by id, or
 * reopened as a CachedDataSet.
 */
package kd.bos.algo.dataset.cache;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.RowMeta;

public interface DataSetCacheMeta {

	RowMeta getRowMeta();

	int getPageSize();

	int getRowCount();

	String getId();

	CachedDataSet getCachedDataSet();

}
