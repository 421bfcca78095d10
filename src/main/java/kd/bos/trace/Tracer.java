/*
 * Static facade that forwards span creation, tagging, event logging and closing to TracerImpl, so
 * callers need no tracer object. addTag without a force flag passes false, and close does nothing
 * unless TracerImpl reports a trace in progress.
 */
package kd.bos.trace;

import kd.bos.trace.tracer.TracerImpl;

public final class Tracer {
	public final static TraceSpan create(String type, String name) {
		return TracerImpl.create(type, name);
	}
	public final static TraceSpan getCurrentSpan() {
		return TracerImpl.getCurrent();
	}
	public final static void addTag(String key, String value) {
		addTag(key, value,false);
	}
	public final static void addTag(String key, String value,boolean force) {
		TracerImpl.addTag(key, value,force);
	}
	public final static void logEvent(String event) {
		TracerImpl.logEvent(event);
	}
	public final static void close() {
		if (TracerImpl.isTracing()) {
			TracerImpl.close();
		}
	}
	public final static boolean isTracing() {
		return TracerImpl.isTracing();
	}
}
