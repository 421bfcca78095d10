package kd.bos.algo.util;

import java.io.Serializable;

import kd.bos.algo.AlgoException;

/** 值为Object[]，按v[0]比较取最小的数组
 * 	getValue
 * 		(v) => v[1]
 *
 */
class Aggregator_MinP  extends Aggregator implements Serializable {
	private static final long serialVersionUID = -6428184578524974750L;

	Aggregator_MinP() {
		super(MINP);
	}

	@Override
	public Object appendValue(Object sumValue, Object elementValue) throws AlgoException {
		// Needed because compare ranks null lowest. Without these checks, a null running key would
		// never be replaced and a null element key would replace the real minimum.
		if (sumValue == null || ((Object[])sumValue)[0] == null) return elementValue;
		if (elementValue == null || ((Object[])elementValue)[0] == null) return sumValue;
		
		Object[] v1 = (Object[])sumValue;
		Object[] v2 = (Object[])elementValue;
		
		// Compares only element 0 of each {key, payload} array. On a tie the current array is
		// kept.
		return (AggUtil.compare(v1 == null ? null : v1[0], v2 == null ? null : v2[0]) > 0) ? elementValue : sumValue;
	}

	@Override
	public Object appendAggregator(Object sumValue, Object addedValue) throws AlgoException {
 		return appendValue(sumValue, addedValue);
	}
	
	@Override
	public Object getValue(Object sumValue) {
		Object[] v1 = (Object[])sumValue;
		// Returns the payload at index 1, or null when nothing was kept.
		return (v1 == null) ? null : v1[1];
	}
	
	@Override
	public boolean valueIsCompounded() {
		return false;
	}

}
