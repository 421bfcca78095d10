/*
 * Holds what every two-input join shares. At construction, the builder's on-pairs, select lists
 * and hint become ascending order items and key comparators for each side, plus compiled column
 * expressions and the output row metadata. Subclasses build the actual iterator and call
 * makeTargetRow, or makeTargetRowX with the arguments swapped. Either method wraps a left and a
 * right row as a JoinRow that computes its columns lazily.
 */
package kd.bos.algo.dataset.join;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.order.OrderComparator;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.util.Tuple2;

public abstract class JoinDataSet extends AbstractDataSet {

	protected JoinDataSetBuilder builder;
	protected Iterator<Row> iterator;
	protected Comparator<Row> leftComparator;
	protected Comparator<Row> rightComparator;
	protected OrderItem[] leftOrderItems;
	protected OrderItem[] rightOrderItems;
	protected Comparator<Row> comparator;
	
	public JoinDataSet(String name, AbstractDataSet leftDataSet, AbstractDataSet rightDataSet, JoinDataSetBuilder builder) {
		// Input 0 is the left data set and input 1 the right; the environment is taken from the
		// left one.
		super(name, leftDataSet.getEnvironment(), Lists.newArrayList(leftDataSet, rightDataSet));
		// The builder must be assigned before buildMeta() runs, because buildMeta reads the
		// on-list and select lists from it.
		this.builder = builder;
		buildMeta();
	}
	
	

	protected AbstractDataSet getLeftDataSet() {
		return getInput(0);
	}
	
	protected AbstractDataSet getRightDataSet() {
		return getInput(1);
	}
	
	/**
	 * Resolves each on-pair's left name to its index in the left metadata, in on-list order. For
	 * example, pairs (a,x),(b,y) over left fields [b,a] give {1,0}.
	 */
	protected int[] getLeftJoinOnColumns() {
		AbstractDataSet dataset = getLeftDataSet();
		RowMeta rowMeta = dataset.getRowMeta();
		List<Tuple2<String, String>> list = builder.getOnList();
		int[] result = new int[list.size()];
		for (int i = 0; i < result.length; i++) {
			String field = list.get(i).t1;
			int index = rowMeta.getFieldIndex(field);
			result[i] = index;
		}
		return result;
	}
	
	/**
	 * Resolves the right-hand name of each pair against the right metadata in the same way.
	 */
	protected int[] getRightJoinOnColumns() {
		AbstractDataSet dataset = getRightDataSet();
		RowMeta rowMeta = dataset.getRowMeta();
		List<Tuple2<String, String>> list = builder.getOnList();
		int[] result = new int[list.size()];
		for (int i = 0; i < result.length; i++) {
			String field = list.get(i).t2;
			int index = rowMeta.getFieldIndex(field);
			result[i] = index;
		}
		return result;
	}

	
	/**
	 * Compiled expressions for the selected left and right output columns, in select order, shared
	 * by every JoinRow built here.
	 */
	Calc[] leftCalcs;
	Calc[] rightCalcs;
	
	private void buildMeta() {
		
		List<Tuple2<String, String>> onList = builder.getOnList();
		AbstractDataSet leftDataSet = getInput(0);
		AbstractDataSet rightDataSet = getInput(1);
		String[] leftFields = builder.getLeftFields();
		String[] rightFields = builder.getRightFields();
		
		// A missing select list on one side means that side adds no output columns.
		if(leftFields == null) {
			leftFields = new String[0];
		}
		if(rightFields == null) {
			rightFields = new String[0];
		}
		
		String[] leftJoinFields = new String[onList.size()];
		String[] rightJoinFields = new String[onList.size()];
		
		this.leftOrderItems = new OrderItem[onList.size()];
		this.rightOrderItems = new OrderItem[onList.size()];
		
		for (int i = 0; i < onList.size(); i++) {
			Tuple2<String, String> tuple = onList.get(i);
			leftJoinFields[i] = tuple.t1;
			rightJoinFields[i] = tuple.t2;
			
			// Every join key sorts ascending, and the i-th left and right items form one key pair.
			leftOrderItems[i] = new OrderItem(tuple.t1, true);
			rightOrderItems[i] = new OrderItem(tuple.t2, true);
		}
		
		
		RowMeta leftRowMeta = leftDataSet.getRowMeta();
		RowMeta rightRowMeta = rightDataSet.getRowMeta();
		leftComparator = new OrderComparator(leftRowMeta, leftOrderItems);
		rightComparator = new OrderComparator(rightRowMeta, rightOrderItems);
		// Compares a left row with a right row key by key and also takes the builder's join hint.
		comparator = new OrderComparator(leftRowMeta, leftOrderItems, rightRowMeta, rightOrderItems, builder.getJoinHint());

		
		// build
		
		ArrayList<Field> targetFields = new ArrayList<>();
		// Aliases from both sides go into one set, so a name chosen on the left and again on the
		// right is rejected, as is a repeat within one side.
		HashSet<String> duplicate = new HashSet<>();
		
		leftCalcs = new Calc[leftFields.length];
		rightCalcs = new Calc[rightFields.length];
		ExprParser leftParser = new ExprParser(leftRowMeta, rightRowMeta, false);
		ExprParser rightParser = new ExprParser(leftRowMeta, rightRowMeta, true);
		
		
		// Left expressions compile against the left metadata only; the right ones below compile
		// against the right metadata.
		CompileContext cc = new CompileContext(leftRowMeta);
		for (int i = 0; i < leftFields.length; i++) {
			String s = leftFields[i];
			Expr expr = leftParser.parse(s);
			Alias aliasExpr = leftParser.transformAlias(expr);
			if (duplicate.add(aliasExpr.getAlias()) == false) {
				throw new AlgoException("Duplicated fields :" + aliasExpr.getAlias());
			}
			Field field = new Field(aliasExpr.getAlias(), aliasExpr.getDataType());
			targetFields.add(field);
			leftCalcs[i] = expr.compile(cc);
		}
		
		
		cc = new CompileContext(rightRowMeta);
		for (int i = 0; i < rightFields.length; i++) {
			String s = rightFields[i];
			Expr expr = rightParser.parse(s);
			Alias aliasExpr = rightParser.transformAlias(expr);
			if (duplicate.add(aliasExpr.getAlias()) == false) {
				throw new AlgoException("Duplicated fields :" + aliasExpr.getAlias());
			}
			Field field = new Field(aliasExpr.getAlias(), aliasExpr.getDataType());
			targetFields.add(field);
			rightCalcs[i] = expr.compile(cc);
		}
		
		
		// Output columns are the left selections followed by the right ones, which matches how
		// JoinRow splits its indexes.
		rowMeta = new RowMeta(targetFields.toArray(new Field[targetFields.size()]));
	}

	@Override
	public RowMeta createTargetRowMeta() {
		return rowMeta;
	}
	
	
	protected Row makeTargetRow(Row leftRow, Row rightRow) {
		return new JoinRow(rowMeta, leftCalcs, rightCalcs, (AbstractRow)leftRow, (AbstractRow)rightRow);
	}
	
	/**
	 * Same result as makeTargetRow, but it takes the right row first.
	 */
	protected Row makeTargetRowX(Row rightRow, Row leftRow) {
		return new JoinRow(rowMeta, leftCalcs, rightCalcs, (AbstractRow)leftRow, (AbstractRow)rightRow);
	}

	
	@Override
	public void realClose() {
	}
	
	
	/**
	 * Returns null for a null row and the persisted copy otherwise.
	 */
	protected AbstractRow persistRow(Row row) {
		if(row == null) {
			return null;
		}
		return ((AbstractRow)row).persist();
	}
}
