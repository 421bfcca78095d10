/*
 * Abstract base for group-by strategies. It holds what they share: the input row iterator, the
 * compiled group and aggregate expressions, the sort direction for each key and the output row
 * layout. Subclasses decide how groups are built, iterated and released.
 */
package kd.bos.algo.dataset.groupby;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.util.Aggregator;
import kd.bos.algo.util.ArrayKey;

public abstract class GroupByOperator {
	protected Iterator<Row> iter;
	protected Aggregator[] aggregators;
	protected boolean[] descs;
	protected RowMeta targetRowMeta;
	protected Calc[] groupCalcs;
	protected Calc[] aggCalcs;

	public GroupByOperator(Iterator<Row> iter, Calc[] groupCalcs,
			boolean[] descs, Calc[] aggCalcs, Aggregator[] aggregators,
			RowMeta targetRowMeta) {
		this.iter = iter;
		this.groupCalcs = groupCalcs;
		this.descs = descs;
		this.aggCalcs = aggCalcs;
		this.aggregators = aggregators;
		this.targetRowMeta = targetRowMeta;
	}

	public abstract void build();

	public abstract InnerRowIterator createIterator();

	public abstract void close();

	/**
	 * Places the group keys first and the finished aggregate values after them; with two keys and
	 * three aggregates, values has five slots and aggregate i goes to slot i + 2.
	 */
	protected Row makeTargetRow(ArrayKey groupKeys, Object[] aggValues) {
		Object[] values = new Object[groupKeys.length() + aggValues.length];
		System.arraycopy(groupKeys.getArray(), 0, values, 0, groupKeys.length());
		for (int i = 0; i < aggValues.length; i++) {
			values[i + groupKeys.length()] = this.aggregators[i]
					.getValue(aggValues[i]);
		}
		return RowFactory.createRow(this.targetRowMeta, values, false);
	}
}
