/*
 * Serializable set of options for starting a debug session: which events pause execution and how
 * long to wait.
 */
package kd.bos.script.debug;

import java.io.Serializable;

/**
 * 调试的参数
 *
 */
public class DebugParameter  implements Serializable {

	/**
	 * Set explicitly, so serialized instances keep matching this class for as long as the value
	 * stays unchanged.
	 */
	private static final long serialVersionUID = -9114510963086958220L;
	/**
	 * 入口行断点，默认false。
	 */
	private boolean breakOnEnter;
	
	/**
	 * 异常断点，默认false。
	 */
	private boolean breakOnException;
	
	/**
	 * 返回行断点 , 默认 true。
	 */
	private boolean breakOnReturn = true;
	
	/**
	 * 等待调试时间，默认：0
	 */
	private int timeout;
	
	public boolean isBreakOnEnter() {
		return breakOnEnter;
	}
	public void setBreakOnEnter(boolean breakOnEnter) {
		this.breakOnEnter = breakOnEnter;
	}
	public boolean isBreakOnException() {
		return breakOnException;
	}
	public void setBreakOnException(boolean breakOnException) {
		this.breakOnException = breakOnException;
	}
	public boolean isBreakOnReturn() {
		return breakOnReturn;
	}
	public void setBreakOnReturn(boolean breakOnReturn) {
		this.breakOnReturn = breakOnReturn;
	}
	public int getTimeout() {
		return timeout;
	}
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	
}
