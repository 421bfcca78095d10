/*
 * Storage back end for cached datasets. save consumes a row iterator and returns the metadata that
 * the read and delete operations take. Reads select rows with a skip offset and a row limit.
 */
package kd.bos.algo.dataset.cache;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.CacheHint;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public interface DataSetCacheSpi {

	DataSetCacheMeta save(RowMeta rowMeta, Iterator<Row> rowIter, CacheHint hint);

	DataSetCacheMeta getMeta(String id);

	void delete(DataSetCacheMeta meta);

	Iterator<Row> getIterator(DataSetCacheMeta meta, int skip, int limit);

	List<Row> getList(DataSetCacheMeta meta, int skip, int limit);

	TimeoutInfo getTimeoutInfo(String id);

}
