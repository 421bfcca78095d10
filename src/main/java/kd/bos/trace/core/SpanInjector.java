/*
 * Contract for writing an InnerSpan's trace data into a carrier of type T.
 */
package kd.bos.trace.core;

public interface SpanInjector<T> {
    void inject(InnerSpan span, T carrier);
}
