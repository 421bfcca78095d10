/*
 * Collects a left data set and one or more hash tables for a star join, then hands them to
 * StarHashJoinDataSet in finish. Each addHashTable call appends to four parallel lists, so index i
 * in hashTables, joinKeyFields, hashTableFieldss and includeNotExists describes the same table.
 * selectLeftFields must be called before finish, and the setters return this so calls can be
 * chained.
 */
package kd.bos.algo.dataset.hashjoin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.HashJoinDataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.JoinHint;
import kd.bos.algo.dataset.AbstractDataSet;

public class HashJoinDataSetBuilder implements HashJoinDataSet {
	
	private transient AbstractDataSet leftDataSet;
	/**
	 * Parallel with joinKeyFields, hashTableFieldss and includeNotExists. Entries are only ever
	 * appended, which keeps the indexes aligned.
	 */
	private ArrayList<HashTable> hashTables = new ArrayList<>();
	/**
	 * When an entry is false, StarHashJoinDataSet drops left rows whose key has no match in that
	 * table; when it is true, those rows are kept.
	 */
	private ArrayList<Boolean> includeNotExists = new ArrayList<>();
	private ArrayList<String> joinKeyFields = new ArrayList<>();
	private String[] leftFields;
	private ArrayList<String[]> hashTableFieldss = new ArrayList<>();
	private ArrayList<JoinHint> hintList = 
			new ArrayList<>();
	
	
	public HashJoinDataSetBuilder(AbstractDataSet leftDataSet,
			HashTable hashTable, 
			String leftJoinKeyField,
			String[] hashTableSelectFields, 
			boolean includeNotExist) {
		super();
		this.leftDataSet = leftDataSet;
		addHashTable(hashTable, leftJoinKeyField, hashTableSelectFields, includeNotExist);
	}

	@Override
	public HashJoinDataSet addHashTable(HashTable hashTable, String leftJoinKeyField,
			String[] hashTableSelectFields) {
		// Defaults to dropping left rows that have no match in this table.
		return addHashTable(hashTable, leftJoinKeyField, hashTableSelectFields, false);
	}

	@Override
	public HashJoinDataSet addHashTable(HashTable hashTable, String leftJoinKeyField,
			String[] hashTableSelectFields, 
			boolean includeNotExist) {
		hashTables.add(hashTable);
		joinKeyFields.add(leftJoinKeyField);
		hashTableFieldss.add(hashTableSelectFields);
		includeNotExists.add(includeNotExist);
		return this;
	}

	@Override
	public HashJoinDataSet selectLeftFields(String[] leftFields) {
		this.leftFields = leftFields;
		return this;
	}
	
	@Override
	public HashJoinDataSet hint(JoinHint hint) {
		hintList.add(hint);
		return this;
	}

	@Override
	public DataSet finish() {
		if(leftFields == null) {
			throw new AlgoException("Left fields required, "
					+ "please invoke selectLeftFields(String[] leftFields)"
					+ " before finish()");
		}
		
		DataSet r = new StarHashJoinDataSet(leftDataSet, this);
		// The builder releases its left data set once the join data set has taken it.
		leftDataSet = null;
		return r;
	}
	
	
	public String[] getLeftFields() {
		return leftFields;
	}
	
	public String[] getHashTableFields(int index) {
		return hashTableFieldss.get(index);
	}
	
	public List<JoinHint> getHintList(){
		return hintList;
	}


	public HashTable[] getHashTables() {
		// Returns a new array on each call, whereas getIncludeNotExists returns the live list.
		return hashTables.toArray(new HashTable[hashTables.size()]);
	}

	public String[] getJoinKeyFields() {
		return joinKeyFields.toArray(new String[joinKeyFields.size()]);
	}

	public List<Boolean> getIncludeNotExists() {
		return includeNotExists;
	}

}
