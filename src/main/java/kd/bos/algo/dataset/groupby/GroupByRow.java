/*
 * Presents one group as a row without copying it. The leading columns read from the group key, and
 * the rest turn each aggregator's running state into its final value when read.
 */
package kd.bos.algo.dataset.groupby;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.util.Aggregator;
import kd.bos.algo.util.ArrayKey;

public class GroupByRow extends AbstractRow {
	private static final long serialVersionUID = -4905035354307827376L;
	private int size;
	private ArrayKey groupKeys;
	private Object[] aggValues;
	private Aggregator[] aggregators;
	private int keyLength;
	private RowMeta rowMeta;
	
	public GroupByRow(RowMeta rowMeta,ArrayKey groupKeys, Object[] aggValues, Aggregator[] aggregators) {
		this.rowMeta = rowMeta;
		// The field count is used as the row width, so it must equal the key count plus the number
		// of aggregate states.
		this.size = rowMeta.getFieldCount();
		this.groupKeys = groupKeys;
		this.aggValues = aggValues;
		this.aggregators = aggregators;
		this.keyLength = groupKeys.length();
	}
	
	@Override
	public int size() {
		return size;
	}

	@Override
	public Object get(int index) {
		if (index < keyLength) {
			return groupKeys.get(index);
		}
		// For example, with two keys, index 3 returns aggregators[1] applied to aggValues[1]; the
		// value is recomputed on every call.
		return aggregators[index - keyLength].getValue(aggValues[index-keyLength]);
	}

	@Override
	public Object[] values() {
		Object[] values = new Object[size];
		System.arraycopy(this.groupKeys.getArray(), 0, values, 0, keyLength);
		for (int i = keyLength; i < size; i++ ) {
			values[i] = aggregators[i-keyLength].getValue(aggValues[i-keyLength]);
		}
		return values;
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}
}
