/*
 * Signals that execution exceeded its time limit. Each constructor passes its arguments unchanged
 * to the matching AlgoException constructor, so messages, format arguments and causes behave as in
 * the base class.
 */
package kd.bos.algox;

import kd.bos.algo.AlgoException;

/**
 * 执行超时
 */
public class RunningTimeoutException extends AlgoException {

	private static final long serialVersionUID = 1530067685574681096L;

	public RunningTimeoutException() {
		super();
	}

	public RunningTimeoutException(String message, Object... args) {
		super(message, args);
	}

	public RunningTimeoutException(String message, Throwable cause, Object... args) {
		super(message, cause, args);
	}

	public RunningTimeoutException(String message, Throwable cause) {
		super(message, cause);
	}

	public RunningTimeoutException(String message) {
		super(message);
	}

	public RunningTimeoutException(Throwable cause) {
		super(cause);
	}

}
