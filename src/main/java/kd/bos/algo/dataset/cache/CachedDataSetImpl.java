/*
 * Handle to a dataset cached through a DataSetCacheSpi, identified by an id and described by a
 * DataSetCacheMeta. It either looks up existing metadata by id, failing when none is found, or
 * wraps metadata it is given. Reads of the row count, metadata and row ranges go to the SPI and
 * fail once the handle is closed. Closing deletes the cached data and marks the handle closed.
 */
package kd.bos.algo.dataset.cache;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class CachedDataSetImpl implements CachedDataSet {

	DataSetCacheSpi spi;
	DataSetCacheMeta meta;
	private String id;

	private boolean closed;

	public CachedDataSetImpl(String id) {
		this.id = id;
		this.spi = DataSetCacheSpiFactory.getSpi();
		meta = spi.getMeta(id);
		if (meta == null) {
			throw new AlgoException("Cache dataset not found or timed out: " + id);
		}
	}
	public CachedDataSetImpl(String id, String storageType) {
		this.id = id;
		this.spi = DataSetCacheSpiFactory.getSpi(storageType);
		meta = spi.getMeta(id);
		if (meta == null) {
			throw new AlgoException("Cache dataset not found or timed out: " + id);
		}
	}

	public CachedDataSetImpl(DataSetCacheMeta meta) {
		this.spi = DataSetCacheSpiFactory.getSpi();
		this.meta = meta;
		this.id = meta.getId();
	}

	public CachedDataSetImpl(DataSetCacheSpi spi, DataSetCacheMeta meta) {
		super();
		this.spi = spi;
		this.meta = meta;
		this.id = meta.getId();
	}

	private void checkAvailable() {
		if (closed) {
			throw new AlgoException("cache dataset has been closed: " + this.id);
		}
	}

	@Override
	public int getRowCount() {
		checkAvailable();
		return meta.getRowCount();
	}

	@Override
	public Iterator<Row> iterator(int begin, int length) {
		checkAvailable();
		return this.spi.getIterator(this.meta, begin, length);
	}

	@Override
	public String getCacheId() {
		return this.id;
	}

	@Override
	public void close() {
		// close can be called more than once: meta is cleared after the first delete, so later
		// calls skip the SPI. getCacheId stays usable after close because it does not check
		// availability.
		if (meta != null) {
			this.spi.delete(this.meta);
		}
		meta = null;
		this.closed = true;
	}

	@Override
	public RowMeta getRowMeta() {
		checkAvailable();
		return meta.getRowMeta();
	}

	@Override
	public List<Row> getList(int begin, int length) {
		checkAvailable();
		return this.spi.getList(this.meta, begin, length);
	}

}
