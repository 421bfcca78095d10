/*
 * Handles a grouping whose fields all have the null type, so every input row falls into one group.
 * The output metadata, built in the constructor, keeps each group field typed as NullType and adds
 * one column per aggregate alias. Iteration yields nothing for empty input. Otherwise it yields
 * one row whose group columns are null and whose aggregate columns fold over the whole input.
 */
package kd.bos.algo.dataset.groupby;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.agg.IAgg;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CalcCompiler;
import kd.bos.algo.util.Aggregator;

public class NullGroupsDataSet extends AbstractDataSet {
	private GroupbyInfo info;
	Aggregator[] aggregators;
	/**
	 * Set by createIterator and drained by nextGroup; because both use this field, only the most
	 * recently created iterator's input is read.
	 */
	Iterator<Row> iter;
	Calc[] aggCalcs;
	private int nullGroupCount;

	public NullGroupsDataSet(AbstractDataSet dataSet, GroupbyInfo info) {
		super("SingleGroupBy", dataSet);
		this.info = info;
		buildMeta();
		// Expects groups to exist, since getGroups returns null when none were added; the builder
		// creates this dataset only after checking that.
		this.nullGroupCount = info.getGroups().length;
	}

	public RowMeta createTargetRowMeta() {
		return this.rowMeta;
	}

	@Override
	public InnerRowIterator createIterator() {
		checkClosed();
		AbstractDataSet dataSet = getInput(0);
		this.iter = dataSet.innerIterator();
		// An empty input produces no row rather than a row of empty aggregates.
		if (!this.iter.hasNext()) {
			return InnerRowIterator.EMPTY;
		}

		return new InnerRowIterator() {
			// Marks that the single row has been produced.
			boolean nexted = false;

			public boolean _hasNext() {
				return !this.nexted;
			}

			public Row _next() {
				if (this.nexted) {
					throw new NoSuchElementException();
				}
				Row next = NullGroupsDataSet.this.nextGroup();
				this.nexted = true;
				return next;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	private void buildMeta() {
		AbstractDataSet dataSet = getInput(0);
		RowMeta innerRowType = dataSet.getRowMeta();
		ExprParser parser = new ExprParser(innerRowType);
		Alias[] aggAliasExprs = parser.transformAlias(parser
				.resolve(this.info.getAggExprs()));
		this.aggCalcs = CalcCompiler.compile(innerRowType, aggAliasExprs);

		ArrayList<Field> targetFields = new ArrayList();

		String[] groupFields = this.info.getGroups();
		// 转换为 null type
		for (int i = 0; i < groupFields.length; i++) {
			Field targetField = new Field(groupFields[i], DataType.NullType);
			targetFields.add(targetField);
		}
		this.aggregators = new Aggregator[aggAliasExprs.length];
		for (int i = 0; i < aggAliasExprs.length; i++) {
			// Each select expression must be an aggregate beneath its alias, or this cast fails.
			IAgg aggExpr = (IAgg) aggAliasExprs[i].getChild();
			this.aggregators[i] = Aggregator.getAggregator(aggExpr.getFunc());

			String alias = aggAliasExprs[i].getAlias();
			DataType dataType = aggExpr.getDataType();
			Field targetField = new Field(alias, dataType);
			targetFields.add(targetField);
		}

		this.rowMeta = new RowMeta(targetFields
				.toArray(new Field[targetFields.size()]));
	}

	public Row nextGroup() {
		Object[] aggValues = new Object[this.aggregators.length];

		// Reads the input to the end; the nexted flag limits this to one call per iterator.
		while (this.iter.hasNext()) {
			Row row = this.iter.next();

			for (int i = 0; i < this.aggregators.length; i++) {
				Object v = this.aggCalcs[i].execute(row, null);
				aggValues[i] = this.aggregators[i].appendValue(aggValues[i], v);
			}
		}

		return makeTargetRow(aggValues);
	}

	private Row makeTargetRow(Object[] aggValues) {
		// The first nullGroupCount slots stay null for the group columns; with two group fields
		// and one count, values is [null, null, count].
		Object[] values = new Object[this.nullGroupCount + aggValues.length];
		for (int i = 0; i < aggValues.length; i++) {
			values[i + this.nullGroupCount] = this.aggregators[i]
					.getValue(aggValues[i]);
		}
		return RowFactory.createRow(this.rowMeta, values);
	}

	public void realClose() {
	}
}
