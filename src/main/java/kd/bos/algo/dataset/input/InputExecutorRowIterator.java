/*
 * Wraps one input executor as a row iterator, opening it at construction and passing hasNext and
 * next straight through.
 */
package kd.bos.algo.dataset.input;

import kd.bos.algo.InputExecutor;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.InnerRowIterator;

public class InputExecutorRowIterator extends InnerRowIterator {
	
	private InputExecutor executor;

	public InputExecutorRowIterator(InputExecutor executor) {
		
		this.executor = executor;
		init();
	}
	
	private void init() {
		executor.open();
	}
	
	
	@Override
	protected boolean _hasNext() {
		return executor.hasNext();
	}

	@Override
	protected Row _next() {
		return executor.next();
	}

}
