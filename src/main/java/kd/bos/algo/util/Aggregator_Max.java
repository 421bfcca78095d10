/*
 * Maximum aggregator built on AggUtil.compare; merging partials uses the same comparison as
 * appending elements.
 */
package kd.bos.algo.util;

import java.io.Serializable;

import kd.bos.algo.AlgoException;

/** 取最大值的聚集函数
 *
 */
class Aggregator_Max  extends Aggregator implements Serializable {
	private static final long serialVersionUID = 7662020955835103707L;

	Aggregator_Max() {
		super(MAX);
	}

	@Override
	public Object appendValue(Object sumValue, Object elementValue) throws AlgoException {
		// Because compare ranks null lowest, a null element never replaces a value, and a tie
		// keeps the current one; both values must share a type.
		return ((AggUtil.compare(sumValue, elementValue) < 0) ? elementValue : sumValue);
	}

	@Override
	public Object appendAggregator(Object sumValue, Object addedValue) throws AlgoException {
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
