/*
 * Unchecked exception thrown by KContextFactory when a script has run longer than the context's
 * timeout.
 */
package kd.bos.script.exception;

/**
 * 脚本运行超时异常。
 *
 */
public class ScriptTimeoutException extends RuntimeException {
	private static final long serialVersionUID = 4743635698683506573L;
	
	public ScriptTimeoutException(String msg) {
		super(msg);
	}
	
}
