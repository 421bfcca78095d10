/*
 * Writes rows into a cached data set under the given cache id, with an optional storage type. open
 * creates the builder from the row layout and a cache hint, and each write appends rows to it.
 * close builds the cached data set and takes its id, which getId then returns.
 */
package kd.bos.algox.datachannel.cacheadapter;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.cache.CachedDataSetBuilder;
import kd.bos.algox.datachannel.ChannelDataSetOutput;
import kd.bos.algox.datachannel.ChannelRowOutput;

public class CacheAdapterOutput implements ChannelDataSetOutput,ChannelRowOutput{

	CachedDataSet.Builder builder;
	private String cacheId;
	private String storageType;
	
	public CacheAdapterOutput(String cacheId) {
		this.cacheId = cacheId;
	}

	public CacheAdapterOutput(String cacheId,String storageType) {
		this.cacheId = cacheId;
		this.storageType = storageType;
	}

	private CacheHint getCacheHint() {
        // Starts from the default hint and changes only the cache id, plus the storage type when
        // one is set.
        CacheHint hint = CacheHint.getDefault();
        hint.setCacheId(cacheId);
        if ( storageType != null ) {
        	hint.setStorageType(storageType);
        }
        return hint;	
	}
	
	public void open(RowMeta rowMeta) {
		builder = new CachedDataSetBuilder(rowMeta,getCacheHint());
	}

	public void write(Row row) {
		// Needs open first, because the builder is null until then.
		builder.append(row);
	}
	
	public void write(DataSet dataSet) {
		if ( builder == null ) {
			throw new AlgoException("Channel output must call open(RowMeta rowMeta) before write rows.");
		}
		// Appends the rows one by one, in the order the data set iterates them.
		for ( Row row : dataSet ) {
			builder.append(row);
		}
	}

	public void close() {
		CachedDataSet cds = builder.build();
		// The built data set's id replaces the id passed in, so getId reports the id the cache
		// actually used.
		cacheId = cds.getCacheId();
	}

	
	public String getId() {
		return cacheId;
	}

	
}
