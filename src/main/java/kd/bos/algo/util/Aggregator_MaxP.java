/*
 * Aggregator over two-element arrays that keeps the array with the largest first element and
 * reports its second element. For example, [3,"a"] then [7,"b"] gives "b".
 */
package kd.bos.algo.util;

import java.io.Serializable;

import kd.bos.algo.AlgoException;

/** 值为Object[]，按v[0]比较取最大的数组
 * 		getValue(v)
 * 			return v[1]
 *
 */
class Aggregator_MaxP  extends Aggregator implements Serializable {
	private static final long serialVersionUID = -6428184578524974750L;

	Aggregator_MaxP() {
		super(MAXP);
	}

	@Override
	public Object appendValue(Object sumValue, Object elementValue) throws AlgoException {
		Object[] v1 = (Object[])sumValue;
		Object[] v2 = (Object[])elementValue;
		
		// A null array or a null key ranks lowest, so it never displaces a real key; on a tie the
		// earlier array stays.
		return (AggUtil.compare(v1 == null ? null : v1[0], v2 == null ? null : v2[0]) < 0) ? elementValue : sumValue;
	}

	@Override
	public Object appendAggregator(Object sumValue, Object addedValue) throws AlgoException {
 		return appendValue(sumValue, addedValue);
	}
	
	@Override
	public Object getValue(Object sumValue) {
		Object[] v1 = (Object[])sumValue;
		return (v1 == null) ? null : v1[1];
	}
	
	@Override
	public boolean valueIsCompounded() {
		return false;
	}

}
