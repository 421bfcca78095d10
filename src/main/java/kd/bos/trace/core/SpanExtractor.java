/*
 * Contract for rebuilding an InnerSpan from a carrier of type T, joining an incoming trace.
 */
package kd.bos.trace.core;

public interface SpanExtractor<T> {
    InnerSpan joinTrace(T carrier);
}
