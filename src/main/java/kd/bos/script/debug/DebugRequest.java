/*
 * Debug packet carrying a command, its sequence number and arguments.
 */
package kd.bos.script.debug;

import java.util.Map;

/**
 * 调试请求。
 *
 */
public interface DebugRequest extends DebugPacket {

	public String getCommand();
	
	public int getSequence();

	public Map<String, Object> getArguments();
}
