/*
 * Serializable holder of a cached dataset's id, row metadata, row count and page size.
 * getCachedDataSet wraps it in a new CachedDataSetImpl.
 */
package kd.bos.algo.dataset.cache;

import java.io.Serializable;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.RowMeta;

public class SimpleMetaImpl implements DataSetCacheMeta,Serializable {


	private static final long serialVersionUID = 1092929436311779822L;
	private String id;
	private RowMeta rowMeta;
	private int rowCount;
	private int pageSize;

	public SimpleMetaImpl(String id, RowMeta rowMeta, int rowCount, int pageSize) {
		super();
		this.id = id;
		this.rowMeta = rowMeta;
		this.rowCount = rowCount;
		this.pageSize = pageSize;
	}

	@Override
	public RowMeta getRowMeta() {
		return this.rowMeta;
	}

	@Override
	public int getPageSize() {
		return this.pageSize;
	}

	@Override
	public int getRowCount() {
		return this.rowCount;
	}

	@Override
	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}


	@Override
	public CachedDataSet getCachedDataSet() {
		// Each call returns a separate handle on the system-default SPI. Closing any one of them
		// calls that SPI's delete for this meta.
		return new CachedDataSetImpl(this);
	}

}
