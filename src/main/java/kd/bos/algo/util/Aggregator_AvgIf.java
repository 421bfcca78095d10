/*
 * Averaging aggregator with an AvgValue sum-and-count accumulator that merges partial accumulators
 * by adding sums and counts. Each non-null element adds to the sum and raises the count by one.
 */
package kd.bos.algo.util;

import java.io.Serializable;

import kd.bos.algo.AlgoException;

class Aggregator_AvgIf extends Aggregator implements Serializable {
	private static final long serialVersionUID = 6784599139989453176L;

	Aggregator_AvgIf() {
		super(AVGIF);
	}

	@Override
	public Object appendValue(Object source, Object value) throws AlgoException {
		if (value == null)
			return source;
		else {
			AvgValue s = null;
			if (source == null) {
				s = new AvgValue();
 			} else {
				if (source instanceof AvgValue) 
					s = (AvgValue)source;
				else {
					s = new AvgValue();
					
					s.value = source;
				}
			}
			// Every element counts once. An AvgValue element reaches AggUtil.add, which reduces it
			// to its average, so it is added as a single value.
			s.value = AggUtil.add(s.value, value);
			++s.count;
			
			return s;
		}
	}
	
	@Override
	public Object appendAggregator(Object source, Object addedValue) throws AlgoException {
		if (source == null) {
			if (addedValue == null) {
				return null;
			} else {
				// Copies so that later in-place merges into the returned accumulator leave
				// addedValue unchanged.
				AvgValue value = new AvgValue();
				value.value = ((AvgValue)addedValue).value;
				value.count = ((AvgValue)addedValue).count;
				
				return value;
			}
		} else {
			AvgValue s1 = (AvgValue)source;
			AvgValue s2 = (AvgValue)addedValue;
			if (s2 != null) {
				s1.value = AggUtil.add(s1.value, s2.value);
				s1.count = s1.count + s2.count;
			}
			
			return source;
		}
	}

	@Override
	public Object getValue(Object source) {
		return ( (source instanceof AvgValue) ? ((AvgValue)source).getAvgValue() : source);
	}
	
	@Override
	public boolean valueIsCompounded() {
		return true;
	}

}
