/*
 * In-memory environment that builds data sets from collections, iterators, JDBC result sets,
 * inputs or row builders. It also keeps sets of the registered data sets and of the hash tables it
 * created. The collection, iterator and result-set overloads wrap their source in a stream source
 * and pass it to StreamSourceDataSet. Closing runs a staged release: hash tables close, data sets
 * with no outputs close, resources and then sub-resources are released, listeners are notified,
 * and any data set still open is logged and force-closed.
 */
package kd.bos.algo.env.jvm;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import kd.bos.algo.AlgoConfig;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.HashTable;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.StreamSourceDataSet;
import kd.bos.algo.dataset.builder.StoreDataSetBuilder;
import kd.bos.algo.dataset.cache.CachedDataSetBuilder;
import kd.bos.algo.dataset.hashjoin.HashTableFactory;
import kd.bos.algo.dataset.input.InputDataSet;
import kd.bos.algo.env.Environment;
import kd.bos.algo.streamsource.CollectionStreamSource;
import kd.bos.algo.streamsource.IteratorStreamSource;
import kd.bos.algo.streamsource.ResultSetStreamSource;
import kd.bos.algo.streamsource.StreamSource;
import kd.bos.algo.util.resource.ResourceHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JvmEnvironment extends Environment {

	private static Logger logger = LoggerFactory.getLogger(JvmEnvironment.class);

	/**
	 * Filled by registerDataSet and emptied by unregisterDataSet; only data sets present here when
	 * close runs are released.
	 */
	private HashSet<AbstractDataSet> dataSets = new HashSet<>();
	private HashSet<HashTable> hashtables = new HashSet<>();

	public JvmEnvironment(AlgoConfig config) {
		super(config);
	}

	@Override
	public DataSet createDataSet(Collection<Object[]> rowList, RowMeta rowType) {
		return createDataSet(new CollectionStreamSource(rowList, rowType));
	}

	@Override
	public DataSet createDataSet(Iterator<Object[]> iterator, RowMeta rowType) {
		return createDataSet(new IteratorStreamSource(iterator, rowType));
	}

	@Override
	public DataSet createDataSet(ResultSet rs) {
		return createDataSet(new ResultSetStreamSource(rs));
	}

	@Override
	public DataSet createDataSet(ResultSet rs, RowMeta rowMeta) {
		return createDataSet(new ResultSetStreamSource(rs, rowMeta));
	}

	public DataSet createDataSet(StreamSource streamSource) {
		return new StreamSourceDataSet(this, streamSource);
	}

	@Override
	public DataSet createDataSet(Input... inputs) {
		return new InputDataSet(this, inputs);
	}

	@Override
	public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
		return new StoreDataSetBuilder(this, rowMeta);
	}

	@Override
	public void execute() {

	}

	@Override
	public HashTable toHashTable(AbstractDataSet dataSet, String keyField) {
		RowMeta rowMeta = dataSet.getRowMeta();
		// The key field is turned into its column position in the row meta, and the table is keyed
		// on that index; the table is recorded so that close releases it.
		int index = rowMeta.getFieldIndex(keyField);
		HashTable hashTable = HashTableFactory.createHashTable(dataSet, index);
		hashtables.add(hashTable);
		return hashTable;
	}

	@Override
	public void close() {
		autoRelease();
	}

	private void autoRelease() {
		for (HashTable h : hashtables) {
			h.close();
		}

		// Works on a snapshot, so the later passes see the same data sets even if the registered
		// set changes while they close.
		ArrayList<AbstractDataSet> toCloseDataSets = new ArrayList<>();
		toCloseDataSets.addAll(dataSets);

		for (AbstractDataSet dataSet : toCloseDataSets) {
			// Only data sets with no outputs are closed directly here; the rest are left to the
			// release passes and the final check.
			if (dataSet.getOutputCount() == 0) {
				dataSet.close();
			}
		}
		// The resources of every holder are released before any holder's sub-resources.
		for (HashTable h : hashtables) {
			if (h instanceof ResourceHolder) {
				((ResourceHolder) h).closeAllResources(false);
			}
		}
		for (AbstractDataSet dataSet : toCloseDataSets) {
			dataSet.closeAllResources(false);
		}
		for (HashTable h : hashtables) {
			if (h instanceof ResourceHolder) {
				((ResourceHolder) h).closeAllSubResources(false);
			}
		}
		for (AbstractDataSet dataSet : toCloseDataSets) {
			dataSet.closeAllSubResources(false);
		}
		this.fireClosed();

		// Any data set from the snapshot that is still open after all passes and listeners is
		// logged with its key, name and id and then force-closed.
		checkAllClosed(toCloseDataSets);
	}

	private void checkAllClosed(ArrayList<AbstractDataSet> toCloseDataSets) {
		for (AbstractDataSet dataset : toCloseDataSets) {
			if (!dataset.isClosed()) {
				String errMsg = String.format("dataset[algoKey=%s, name=%s, id=%s] not closed.", 
						dataset.getEnvironment().getConfig().getKey(), dataset.getName(), dataset.getId());
				logger.error(errMsg);
				dataset.forceClose();
			}
		}
	}

	@Override
	public void registerDataSet(DataSet dataSet) {
		// The cast is unchecked, so a DataSet that isn't an AbstractDataSet throws
		// ClassCastException here.
		dataSets.add((AbstractDataSet) dataSet);
	}

	@Override
	public void unregisterDataSet(DataSet dataSet) {
		dataSets.remove((AbstractDataSet) dataSet);
	}

	@Override
	public CachedDataSet.Builder createCachedDataSetBuilder(RowMeta rowMeta, CacheHint hint) {
		return new CachedDataSetBuilder(rowMeta, hint, null);
	}

}
