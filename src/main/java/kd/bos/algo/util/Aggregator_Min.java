/*
 * Keeps the smallest non-null value of a group by way of AggUtil.compare, so all values must share
 * one type. Partial results merge like single elements, and the kept value is returned unchanged.
 */
package kd.bos.algo.util;

import java.io.Serializable;

import kd.bos.algo.AlgoException;

/** 取最小值的聚集函数
 *
 */
class Aggregator_Min extends Aggregator implements Serializable {
	private static final long serialVersionUID = -6320766006735511479L;

	Aggregator_Min() {
		super(MIN);
	}

	@Override
	public Object appendValue(Object sumValue, Object elementValue) throws AlgoException {
		// Needed because compare ranks null lowest. Without this check, a null running value would
		// never be replaced.
		if (sumValue == null)
			return elementValue;
		else if (elementValue == null)
			return sumValue;
		else
			return ((AggUtil.compare(sumValue, elementValue) > 0) ? elementValue : sumValue);
	}

	@Override
	public Object appendAggregator(Object sumValue, Object addedValue) throws AlgoException {
 		// A partial minimum is one plain value, so merging two partials is the same as appending
 		// one element.
 		return appendValue(sumValue, addedValue);
	}
	
	@Override
	public Object getValue(Object sumValue) {
		return sumValue;
	}
	
	@Override
	public boolean valueIsCompounded() {
		return false;
	}

}
