/*
 * Serializable holder for a debug id and a thread type; the constructor's flag picks cmd or main,
 * and isCmd reads that choice back.
 */
package kd.bos.debug;

import java.io.Serializable;

/**
 * 调试信息
 * 
 */
public class DebugInfo implements Serializable {

	private static final long serialVersionUID = 85269830181302488L;

	public static final String debugAppId = "debug";
	
	private String debugId;
	private String debugThreadType;

	/**
	 * @param debugId 调试ID
	 * @param cmd 是否命令行调试
	 */
	public DebugInfo(String debugId, boolean cmd) {
		this.debugId = debugId;
		this.debugThreadType = cmd?"cmd":"main";
	}

	public String getDebugId() {
		return debugId;
	}

	public String getDebugThreadType() {
		return debugThreadType;
	}

	public boolean isCmd() {
		return "cmd".equals(debugThreadType);
	}
	
}
