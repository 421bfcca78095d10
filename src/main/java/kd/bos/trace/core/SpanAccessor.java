/*
 * Read access to the span current in the tracing context and whether tracing is active.
 */
package kd.bos.trace.core;

public interface SpanAccessor {
    InnerSpan getCurrentSpan();
    boolean isTracing();
}
