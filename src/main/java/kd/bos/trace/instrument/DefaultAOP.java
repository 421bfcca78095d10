/*
 * Traces a proxied call under the invoked method's name, tagging each span with the fixed type
 * given at construction.
 */
package kd.bos.trace.instrument;

import java.lang.reflect.Method;

public class DefaultAOP extends TraceAOP {

	private String type;
	
	public DefaultAOP(String type) {
		this.type = type;
	}
	
	@Override
	protected TraceInfo getTraceInfoImpl(Method method, Object[] args) {
		TraceInfo traceInfo = new TraceInfo();
		traceInfo.spanName = method.getName();
		traceInfo.type = type;
		return traceInfo;
	}

}
