/*
 * Receives finished spans from DefaultTracer.close.
 */
package kd.bos.trace.core;

public interface InnerSpanReporter {
	void report(InnerSpan span);
}
