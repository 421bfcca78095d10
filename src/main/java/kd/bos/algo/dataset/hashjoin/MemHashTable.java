/*
 * Reads a whole data set once, at construction, into a HashMap from the key column's value to its
 * row, then answers every lookup from that map.
 */
package kd.bos.algo.dataset.hashjoin;

import java.util.HashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;

public class MemHashTable implements HashTable {

	private RowMeta rowMeta;
	private HashMap<Object, Row> map = new HashMap<>();
	private int keyIndex;
	
	public MemHashTable(DataSet dataSet, int keyIndex) {
		super();
		this.keyIndex = keyIndex;
		this.rowMeta = dataSet.getRowMeta();
		
		build(dataSet);
	}

	private void build(DataSet dataSet) {
		for(Row row : dataSet) {
			//note unique
			map.putIfAbsent(row.get(keyIndex), ((AbstractRow)row).persist());
		}
	}
	
	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

	@Override
	public Row lookup(Object key) {
		return map.get(key);
	}

	@Override
	public void close() {
	
	}

}
