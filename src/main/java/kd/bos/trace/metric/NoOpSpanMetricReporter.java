package kd.bos.trace.metric;

/**
 * The No-Op span metric reporter does not report any metrics.
 *
 */
public class NoOpSpanMetricReporter implements SpanMetricReporter {
    /**
     * Counts are discarded, for setups that do not collect tracer metrics.
     */
    @Override
    public void incrementAcceptedSpans(long quantity) {
        // no-op
    }

    @Override
    public void incrementDroppedSpans(long quantity) {
        // no-op
    }
}
