/*
 * A debug thread fixed to the cmd type, adding nothing else.
 */
package kd.bos.script.jsengine.debug;

import kd.bos.script.debug.DebugThreadType;

public class DebugCmdThread extends AbstractDebugThread{
	public DebugCmdThread(String debugId) {
		super(debugId, DebugThreadType.cmd);
	}
}
