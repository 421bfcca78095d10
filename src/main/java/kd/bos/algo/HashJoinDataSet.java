/*
 * Fluent step of a hash join: each call adds a lookup table or option and returns the builder, and
 * finish produces the joined DataSet.
 */
package kd.bos.algo;

public interface HashJoinDataSet {
    HashJoinDataSet addHashTable(HashTable hashTable, String keyField, String[] fieldNames);

    HashJoinDataSet addHashTable(HashTable hashTable, String keyField, String[] fieldNames, boolean nullAsZero);

    HashJoinDataSet selectLeftFields(String[] fieldNames);

    HashJoinDataSet hint(JoinHint hint);

    DataSet finish();
}
