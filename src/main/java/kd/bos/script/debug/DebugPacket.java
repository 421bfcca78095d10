/*
 * Serializable debug message exposing its type and a map form.
 */
package kd.bos.script.debug;

import java.io.Serializable;
import java.util.Map;

/**
 * 调试数据包。
 *
 */
public interface DebugPacket extends Serializable {
	
	public String getType();
	
	public Map<String, Object> toJSON();
	
}
