/*
 * Aggregator that keeps whatever value came last, including null; for example, 5 then null yields
 * null.
 */
package kd.bos.algo.util;

import java.io.Serializable;

import kd.bos.algo.AlgoException;

class Aggregator_Last extends Aggregator implements Serializable {
	private static final long serialVersionUID = 7612057699329639610L;

	public Aggregator_Last() {
		super(LAST);
	}

	@Override
	public Object appendValue(Object source, Object value) throws AlgoException {
		return value;
	}

	@Override
	public Object appendAggregator(Object source, Object addedValue) throws AlgoException {
		// The right-hand partial always wins, so the result depends on merge order.
		return addedValue;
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
