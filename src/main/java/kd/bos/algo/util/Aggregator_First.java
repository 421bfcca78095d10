/*
 * Aggregator that keeps the first non-null value seen, skipping any nulls before it; for example,
 * null, 5, 7 yields 5.
 */
package kd.bos.algo.util;

import java.io.Serializable;

import kd.bos.algo.AlgoException;

class Aggregator_First extends Aggregator implements Serializable {
	private static final long serialVersionUID = -3882009328498699206L;

	public Aggregator_First() {
		super(FIRST);
	}

	@Override
	public Object appendValue(Object source, Object value) throws AlgoException {
		return (source == null) ? value : source;
	}

	@Override
	public Object appendAggregator(Object source, Object addedValue) throws AlgoException {
		// Merging keeps the left partial's value unless it is null, so merge order decides the
		// result.
		return (source == null) ? addedValue : source;
	}
	
	@Override
	public Object getValue(Object source) throws AlgoException {
		return source;
	}

	@Override
	public boolean valueIsCompounded() {
		return false;
	}
}
