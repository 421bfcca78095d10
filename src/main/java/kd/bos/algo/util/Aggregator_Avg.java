/*
 * Averaging aggregator whose accumulator is an AvgValue holding a running sum and count; getValue
 * turns it into sum divided by count. valueIsCompounded returns true to mark that the stored
 * accumulator is not itself the result.
 */
package kd.bos.algo.util;

import java.io.Serializable;

import kd.bos.algo.AlgoException;

class Aggregator_Avg extends Aggregator implements Serializable {
	private static final long serialVersionUID = 6784599139989453176L;

	Aggregator_Avg() {
		super(AVG);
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
					// A plain source value becomes the running sum of a fresh AvgValue.
					s = new AvgValue();
					
					s.value = source;
				}
			}
			
			// A partial AvgValue element merges both its sum and its count. For example, appending
			// {sum 6, count 2} to {sum 4, count 1} gives {10, 3}.
			if (value instanceof AvgValue) {
				s.value = AggUtil.add(s.value, ((AvgValue)value).value);
				s.count += ((AvgValue)value).count;
			} else {
				s.value = AggUtil.add(s.value, value);
				++s.count;
			}
			
			return s;
		}
	}
	
	@Override
	public Object appendAggregator(Object source, Object addedValue) throws AlgoException {
		if (source == null) {
			if (addedValue == null) {
				return null;
			} else {
				// Copies instead of returning addedValue, because the non-null branch below
				// mutates the accumulator in place.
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
