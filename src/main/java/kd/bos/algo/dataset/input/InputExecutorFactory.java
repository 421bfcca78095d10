/*
 * Delegates executor creation to a single implementation that is loaded by class name when this
 * class initializes. A load failure is wrapped in AlgoException and thrown from the static
 * initializer.
 */
package kd.bos.algo.dataset.input;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Input;
import kd.bos.algo.InputExecutor;

public abstract class InputExecutorFactory {
	
	private static InputExecutorFactory instance = createFactory();
	
	@SuppressWarnings("unchecked")
	public static <I extends Input> InputExecutor<I> create(I input) {
		return instance._create(input);
	}
	public abstract <I extends Input> InputExecutor<I> _create(I input); 
	
	private static InputExecutorFactory createFactory() {
		try {
			Class<InputExecutorFactory> clz = (Class<InputExecutorFactory>) 
					Class.forName("kd.bos.algo.input.InputExecutorFactoryImpl");
			// The loaded class needs an accessible no-argument constructor.
			return clz.newInstance();
		}catch (Throwable t) {
			throw new AlgoException(t);
		}
	}

}
