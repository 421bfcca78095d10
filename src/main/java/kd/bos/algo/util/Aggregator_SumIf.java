/*
 * Summing aggregator whose accumulator is the plain running total, so getValue returns it
 * unchanged.
 */
package kd.bos.algo.util;

import java.io.Serializable;

import kd.bos.algo.AlgoException;

/** 求和的聚集函数
 * 输入有可能是 Integer, Long, Double, BigDecimal等
 */
class Aggregator_SumIf extends Aggregator implements Serializable {
	private static final long serialVersionUID = -1103766336025119642L;

	Aggregator_SumIf() {
		super(SUMIF);
	}

	@Override
	public Object appendValue(Object sumValue, Object addedValue) throws AlgoException {
		// AggUtil.add skips nulls and promotes types. For example, Integer 2 + Long 3 gives long
		// 5, and adding BigDecimal 0.5 then gives 5.5.
		return AggUtil.add(sumValue, addedValue);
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
