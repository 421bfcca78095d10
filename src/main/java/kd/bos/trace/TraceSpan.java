/*
 * A closable span handle usable in try-with-resources, offering tagging and event logging that
 * return a TraceSpan for chaining, plus its type, name, cost and underlying InnerSpan.
 */
package kd.bos.trace;

import kd.bos.trace.core.InnerSpan;

public interface TraceSpan extends AutoCloseable {
	void close();
	default TraceSpan addTag(String key, String value) {
		return addTag(key, value, false);
	}
	TraceSpan addTag(String key, String value, boolean force);
	TraceSpan logEvent(String event);
	String getType();
	String getName();
	int getCost();

	InnerSpan getInnerSpan();
	void methodInstrumentForThreaddump();
}
