package kd.bos.algo.dataset.store;

import kd.bos.algo.dataset.CopiedDataSet;
import kd.bos.algo.env.Environment;

/**
 * A data set reading the rows of a store.
 */
public class StoreDataSet extends CopiedDataSet {

	public StoreDataSet(Environment env, Store store) {
		super(env, store.getRowMeta(), store);
	}
}
