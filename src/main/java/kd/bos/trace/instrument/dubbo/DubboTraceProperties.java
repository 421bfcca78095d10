/*
 * Dubbo tracing stays on unless the trace.dubbo.enabled system property is set to something other
 * than true.
 */
package kd.bos.trace.instrument.dubbo;

public class DubboTraceProperties {
	
	private static String KEY = "trace.dubbo.enabled";

	public static boolean isTraceEnable() {
		String prop = System.getProperty(KEY);
		return prop != null ? Boolean.parseBoolean(prop) : true;
	}
	
}
