/*
 * Collects rows into a sequence store created from the given row metadata, and wraps that store in
 * a StoreDataSet on build. Arrays passed to append are turned into rows using the builder's
 * metadata. Rows passed to append are written as given.
 */
package kd.bos.algo.dataset.builder;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreDataSet;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algo.env.Environment;

public class StoreDataSetBuilder implements DataSetBuilder {

	private RowMeta rowMeta;
	private Environment env;
	private Store store;

	public StoreDataSetBuilder(Environment env, RowMeta rowMeta) {
		super();
		this.env = env;
		this.rowMeta = rowMeta;
		store =  StoreFactory.createSequenceStore(rowMeta);
	}

	@Override
	public void append(Object[] values) {
		this.store.write(RowFactory.createRow(rowMeta, values));
	}

	@Override
	public void append(Row row) {
		this.store.write(row);
	}

	@Override
	public DataSet build() {
		return new StoreDataSet(env, store);
	}

}
