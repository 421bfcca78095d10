/*
 * Unchecked exception for script failures, so it can pass through Rhino callbacks and engine code
 * without being declared.
 */
package kd.bos.script;

/**
 * 脚本执行异常。
 *
 */
public class ScriptException extends RuntimeException {

	private static final long serialVersionUID = 2890173539016154637L;

	public ScriptException(Throwable cause) {
		super(cause);
	}

	public ScriptException(String message) {
		super(message);
	}

	public ScriptException(String message, Throwable cause) {
		super(message, cause);
	}
}
