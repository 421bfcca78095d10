/*
 * Reads a channel from the cached data set whose id is the channel id. Call open before iterating;
 * iteration then walks every cached row from the first, and close closes the cached data set.
 */
package kd.bos.algox.datachannel.cacheadapter;

import java.util.Iterator;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.cache.CachedDataSetImpl;
import kd.bos.algox.datachannel.ChannelInput;

/**
 * 
 * @ClassName: CacheAdapaterInput
 * 
 * @Description:
 * 		通过内容缓存，实现的DatasetChannel.
 * 
 */
class CacheAdapaterInput implements ChannelInput {


	CachedDataSet dataSet;
	Iterator<Row> iter;
	private String id;

	
	public CacheAdapaterInput(String id) {
		this.id = id;
		dataSet = new CachedDataSetImpl(id);
	}
	
	public CacheAdapaterInput(String id,String storageType) {
		this.id = id;
		// Passes the storage type on to the cached data set.
		dataSet = new CachedDataSetImpl(id,storageType);
	}

	@Override
	public String getId() {
		return id;
	}


	@Override
	public void open() {
		// Covers rows 0 up to the row count, which is all rows. Before this runs iter is null, so
		// hasNext and next need open first.
		iter = dataSet.iterator(0,dataSet.getRowCount());
	}

	@Override
	public boolean hasNext() {
		return iter.hasNext();
	}

	@Override
	public Row next() {
		return iter.next();
	}

	@Override
	public void close() {
		dataSet.close();
	}

	@Override
	public RowMeta getRowMeta() {
		return dataSet.getRowMeta();
	}

}
