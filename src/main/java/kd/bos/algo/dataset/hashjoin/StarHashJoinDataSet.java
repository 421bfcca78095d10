/*
 * Joins a left input against several hash tables. Each left row's key is looked up in every table,
 * and one output row is built from the selected left fields followed by each table's selected
 * fields. buildMeta compiles the field expressions into Calc arrays and fixes the output RowMeta
 * once, and the iterator then runs those calcs for each row. A row with no match in a table is
 * dropped unless that table was added with includeNotExist set.
 */
package kd.bos.algo.dataset.hashjoin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Field;
import kd.bos.algo.HashTable;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CalcCompiler;

public class StarHashJoinDataSet extends AbstractDataSet {

    private ArrayList<Field> targetFields;
	
	/**
	 * Holds one compiled expression per selected left field, evaluated against the input row.
	 */
	private Calc[] factCalcs;
	
	/**
	 * Entry i holds the compiled select expressions of hashTables[i], evaluated against the row
	 * found there.
	 */
	private ArrayList<Calc[]> lookupCalcs = new ArrayList<>(4);
	private HashTable[] hashTables;
	
	String[] joinKeyFields;
	List<Boolean> includeNotExists;

	public StarHashJoinDataSet(AbstractDataSet dataSet, HashJoinDataSetBuilder abstractDataSetBuilder) {
		super("HashJoin", dataSet);
		if(abstractDataSetBuilder.getHashTables().length != abstractDataSetBuilder.getJoinKeyFields().length) {
			throw new AlgoException("hash join key fields count not match hashTables count:" + abstractDataSetBuilder.getHashTables().length +
					"!=" + abstractDataSetBuilder.getJoinKeyFields().length);
		}
		 hashTables = abstractDataSetBuilder.getHashTables();
		 joinKeyFields = abstractDataSetBuilder.getJoinKeyFields();
		 includeNotExists = abstractDataSetBuilder.getIncludeNotExists();
		 
		buildMeta(abstractDataSetBuilder);
		// createTargetRowMeta returns the rowMeta field that buildMeta has just set, so this line
		// must follow buildMeta.
		rowMeta = createTargetRowMeta();
	}
	
	private void buildMeta(HashJoinDataSetBuilder abstractDataSetBuilder) {
		RowMeta factRowType = getInput(0).getRowMeta();
		HashTable[] hashTables = abstractDataSetBuilder.getHashTables();
		targetFields = new ArrayList<>();
		
		ExprParser parser = new ExprParser(factRowType);
		// Output fields are ordered left fields first, then each table's fields in the order the
		// tables were added. For example, left {a, b} with tables selecting {x} and {y, z} gives
		// a, b, x, y, z.
		Expr[] exprs = parser.parse(abstractDataSetBuilder.getLeftFields());
		factCalcs = CalcCompiler.compile(factRowType, exprs);
		Alias[] factAlias = parser.transformAlias(exprs);
		addFieldsFromExprs(targetFields, factRowType, factAlias);
		for(int i = 0; i < hashTables.length; ++i) {
			parser = new ExprParser(hashTables[i].getRowMeta());
			Alias[] hashAlias = null;
			
			String[] selectFields = abstractDataSetBuilder.getHashTableFields(i);
			if(selectFields != null) {
				hashAlias = parser.transformAlias(parser.parse(selectFields));
			}else {
				throw AlgoException.create("HashJoin should select hashTable fields");
			}
			for(Alias expr : hashAlias) {
				Field field = new Field(expr.getAlias(), expr.getDataType());
				targetFields.add(field);
			}
			Calc[] calcs = CalcCompiler.compile(hashTables[i].getRowMeta(), hashAlias);
			lookupCalcs.add(calcs);
		}
		this.rowMeta = new RowMeta(
				targetFields.toArray(new Field[targetFields.size()]));
	}
	
	private void addFieldsFromExprs(ArrayList<Field> targetFields, RowMeta rowType, Alias[] exprs) {
		for(int i = 0; i < exprs.length; ++i) {
			Field field = new Field(exprs[i].getAlias(), exprs[i].getDataType());
			targetFields.add(field);
		}
	}

	@Override
	public RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	@Override
	public InnerRowIterator createIterator() {
		checkClosed();
		return new MyIterator(rowMeta, getInput(0).innerIterator(), targetFields);
	}
	
	@Override
	public void realClose() {
		for(HashTable hashTable : hashTables) {
			hashTable.close();
		}
	}

	private class MyIterator extends InnerRowIterator{
		private RowMeta rowMeta;
		private Iterator<Row> iter;

		public MyIterator(RowMeta rowMeta, Iterator<Row> iterator, ArrayList<Field> targetFields) {
			this.rowMeta = rowMeta;
			this.iter = iterator;
			currentRow = nextRow();
		}
		
		/**
		 * Field initializers run before the constructor body, so this null does not overwrite the
		 * first row fetched there. A null value means the input is exhausted.
		 */
		Row currentRow = null;

		private Row nextRow() {
			if(!iter.hasNext())return null;
			// The same array is refilled for each candidate row, and makeTargetRow consumes it
			// before the next row is read.
			final Row[] lrows = new Row[hashTables.length];
			do {
				final Row  row = iter.next();
				boolean skip = false;
				for(int i = 0; i < hashTables.length; ++i) {
					boolean includeNotExist = includeNotExists.get(i);
					// The key is read by name from the left input row, not from the selected left
					// fields.
					Object key = row.get(joinKeyFields[i]);
					lrows[i] = hashTables[i].lookup(key);
					// With includeNotExist false, a missing match rejects the row at once and
					// later tables are not probed.
					if(lrows[i] == null && !includeNotExist) {
						skip = true;
						break;
					}
				}
				if(skip == false) {

					// For a table whose missing match was allowed, lrows[i] stays null and is
					// passed as is to that table's calcs.
					return makeTargetRow(row, lrows);
				}
			}while(iter.hasNext());
			return null;
		}

		private Row makeTargetRow(Row row, Row[] lrows) {
			ArrayList<Object> list = new ArrayList<>();
			for(int i = 0; i < factCalcs.length; ++i) {
				list.add(factCalcs[i].execute(row, null));
			}
			for(int i = 0; i < lrows.length; ++i) {
					Calc[] calcs = lookupCalcs.get(i);
					for(int j = 0; j < calcs.length; ++j) {
						list.add(calcs[j].execute(lrows[i], null));
					}
			}
			return RowFactory.createRow(rowMeta, list.toArray(new Object[list.size()]));
		}

		@Override
		public boolean _hasNext() {
			return currentRow != null;
		}
		

		@Override
		public Row _next() {
			Row ret = currentRow;
			currentRow = nextRow();
			return ret;
		}

		@Override
		public void remove() {
			
		}
		
	};
}
