/*
 * Counting aggregator with an Integer accumulator: nulls are skipped, each other element adds one,
 * and partial counts are summed.
 */
package kd.bos.algo.util;

import java.io.Serializable;

import kd.bos.algo.AlgoException;

class Aggregator_Count extends Aggregator implements Serializable {
	private static final long serialVersionUID = 5554422042298623735L;

	Aggregator_Count() {
		super(COUNT);
	}

	@Override
	public Object appendValue(Object source, Object value) throws AlgoException {
		// The running count is cast to Integer; the first non-null element starts it at 1.
		if (value == null)
			return source;
		else if (source == null)
			return new Integer(1);
		else
			return ((Integer)source).intValue() + 1;
	}

	@Override
	public Object appendAggregator(Object source, Object addedValue) throws AlgoException {
		// Partial counts add through AggUtil.add, so 3 and 4 give int 7.
		if (source == null)
			return addedValue;
		else if (addedValue == null)
			return source;
		else 
			return AggUtil.add(source, addedValue);
	}
	
	@Override
	public Object getValue(Object source) {
		return source;
	}
	
	@Override
	public boolean valueIsCompounded() {
		return false;
	}

}
