/*
 * Exposes one or more inputs as a data set, creating one executor per input through
 * InputExecutorFactory. A single executor is read directly on the calling thread, while several
 * are read through the producer threads of BatchInputExecutorsRowIterator.
 */
package kd.bos.algo.dataset.input;

import java.util.Collections;

import kd.bos.algo.Input;
import kd.bos.algo.InputExecutor;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.env.jvm.JvmEnvironment;

public class InputDataSet extends AbstractDataSet {

	private Input[] inputs;
	
	private InputExecutor[] executors;

	private BatchInputExecutorsRowIterator batch;
	
	public InputDataSet(JvmEnvironment env, Input[] inputs) {
		super("Input", env, Collections.emptyList());
		this.inputs = inputs;
		executors = new InputExecutor[inputs.length];
		for(int i = 0; i < inputs.length; ++i) {
			executors[i] = InputExecutorFactory.create(inputs[i]);
		}
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		// The row layout is taken from the first input only.
		return inputs[0].getRowMeta();
	}

	@Override
	protected InnerRowIterator createIterator() {
		if(executors.length == 1) {
			return createIterator(executors[0]);
		}else {
			return createIterators(executors);
		}
	}

	private InnerRowIterator createIterators(InputExecutor[] executors) {
		batch = new BatchInputExecutorsRowIterator(executors);
		return batch;
	}

	private InnerRowIterator createIterator(InputExecutor inputExecutor) {
		return new InputExecutorRowIterator(inputExecutor);
	}

	@Override
	public void realClose() {
		for(InputExecutor executor : executors) {
			executor.close();
		}
		if(batch != null) {
			// Sets the batch iterator's closed flag so its producer threads stop. batch refers
			// only to the most recently created iterator.
			batch.close();
		}
	}
}
