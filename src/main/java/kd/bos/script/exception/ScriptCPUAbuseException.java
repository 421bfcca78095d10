/*
 * Unchecked exception thrown by KContextFactory when a script's counted instructions exceed the
 * context's maximum.
 */
package kd.bos.script.exception;

/**
 * 脚本CPU指令超限异常。
 * 
 *
 */
public class ScriptCPUAbuseException extends RuntimeException {
	private static final long serialVersionUID = 4743635698683506573L;
	
	public ScriptCPUAbuseException(String msg) {
		super(msg);
	}
	
}
