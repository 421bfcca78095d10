/*
 * Tracer operations on InnerSpan: creating root or child spans, making a span current, detaching
 * and closing it, tagging the current span, and wrapping tasks.
 */
package kd.bos.trace.core;

import java.util.concurrent.Callable;

public interface InnerTracer extends SpanAccessor {
	long createTraceId();
	InnerSpan createSpan(String name);
	InnerSpan createSpan(String name, InnerSpan parent);
	InnerSpan createSpan(String name, Sampler sampler);
	InnerSpan continueSpan(InnerSpan span);
	void addTag(String key, String value);
	InnerSpan detach(InnerSpan span);
	InnerSpan close(InnerSpan span);
	<V> Callable<V> wrap(Callable<V> callable);
	Runnable wrap(Runnable runnable);
}
