/*
 * Gathers rows and row iterators, then on build writes them all through a cache SPI in one pass
 * and returns a handle to the saved cache. The SPI is chosen from the hint's storage type, or from
 * the system default when the hint gives none. In the saved order, individually appended rows come
 * first, followed by each appended iterator in the order it was added. The trace span records the
 * optional type tag and the saved row count.
 */
package kd.bos.algo.dataset.cache;

import com.google.common.collect.Iterators;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class CachedDataSetBuilder implements CachedDataSet.Builder {

	private CacheHint hint;
	private DataSetCacheSpi spi;
	private DataSetCacheMeta meta;
	private RowMeta rowMeta;
	private List<Row> rows = new LinkedList<Row>();
	List<Iterator<Row>> iterList = new LinkedList<Iterator<Row>>();
	private String spanTag;

	public CachedDataSetBuilder(RowMeta rowMeta, CacheHint hint) {
		this(rowMeta, hint, null);
	}

	/**
	 * 
	 * @param rowMeta
	 * @param hint
	 * @param spanTag 将此参数记录在 {@link TraceSpan} 中，方便调试使用。
	 */
	public CachedDataSetBuilder(RowMeta rowMeta, CacheHint hint, String spanTag) {
		this.hint = hint;
		this.rowMeta = rowMeta;
		this.spanTag = spanTag;
		if (hint.getStorageType() != null) {
			this.spi = DataSetCacheSpiFactory.getSpi(hint.getStorageType());
		}else {
			this.spi = DataSetCacheSpiFactory.getSpi();
		}
	}

	@Override
	public void append(Row row) {
		// Each single row is stored through persist() at append time. The cast throws
		// ClassCastException for any Row that is not an AbstractRow.
		rows.add(((AbstractRow) row).persist());
	}

	@Override
	public void append(Iterator<Row> rowIterator) {
		// Iterators are not read until build, so they must stay readable until then.
		iterList.add(rowIterator);
	}

	@Override
	public CachedDataSet build() {
		try (TraceSpan span = Tracer.create("DataSet", "cache")) {
			Iterators.concat(iterList.iterator());
			Iterator<Row> all = Iterators.concat(rows.iterator(), Iterators.concat(iterList.iterator()));

			meta = this.spi.save(this.rowMeta, all, this.hint);
			if (spanTag != null) {
				span.addTag("type", spanTag, true);
			}
			span.addTag("size", String.valueOf(meta.getRowCount()), true);
			return new CachedDataSetImpl(meta);
		}
	}

}
