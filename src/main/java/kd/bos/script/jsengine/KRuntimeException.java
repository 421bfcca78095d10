/*
 * Unchecked exception built on Rhino's EvaluatorException, which wrapRuntimeException uses for
 * non-runtime failures; the cause-only constructor reuses the cause's message as its detail.
 */
package kd.bos.script.jsengine;

import org.mozilla.javascript.EvaluatorException;

public class KRuntimeException extends EvaluatorException {
	private static final long serialVersionUID = -7332317750187967084L;

	public KRuntimeException(String detail) {
		super(detail);
	}
	
	public KRuntimeException(Throwable cause) {
		this(cause.getMessage(), cause);
	}
	
	public KRuntimeException(String detail, Throwable cause) {
		super(detail);
		initCause(cause);
	}
}
