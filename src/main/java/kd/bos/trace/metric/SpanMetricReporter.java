package kd.bos.trace.metric;

/**
 * {@link SpanMetricReporter} encapsulates the logic for reporting tracer metrics.
 *
 */
public interface SpanMetricReporter {
    /**
     * Increments the number of spans accepted by the tracer.
     */
    void incrementAcceptedSpans(long quantity);

    /**
     * Increments the number of spans dropped by the tracer.
     */
    void incrementDroppedSpans(long quantity);
}
