/*
 * An unchecked exception that carries only a message.
 */
package kd.bos.script.jsengine.debug;

public class KAbortException extends RuntimeException{
	private static final long serialVersionUID = -1335910357522587637L;

	public KAbortException(String msg) {
        super(msg);
    }
}
