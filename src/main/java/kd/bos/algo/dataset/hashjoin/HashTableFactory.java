/*
 * Builds an in-memory hash table keyed on the column at keyIndex of the given data set.
 */
package kd.bos.algo.dataset.hashjoin;

import kd.bos.algo.DataSet;
import kd.bos.algo.HashTable;

public class HashTableFactory {

	public static HashTable createHashTable(DataSet dataSet, int keyIndex) {
		return new MemHashTable(dataSet, keyIndex);
	}
	
	

}
