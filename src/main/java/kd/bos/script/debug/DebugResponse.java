/*
 * Debug packet answering a command, with request sequence, body, success and running flags.
 */
package kd.bos.script.debug;

import java.util.Map;

/**
 * 调试响应。
 *
 */
public interface DebugResponse extends DebugPacket {

	public String getCommand();

	public int getRequestSequence();

	public Map<String, Object> getBody();

	public boolean isSuccess();

	public boolean isRunning();
}
