/*
 * SpanLogger implementation whose three callbacks are empty, so events for started, continued and
 * stopped spans are discarded.
 */
package kd.bos.trace.log;

import kd.bos.trace.core.InnerSpan;

/**
 * The No-Op span logger will not log anything.
 *
 */
public class NoOpSpanLogger implements SpanLogger{
    @Override
    public void logStartedSpan(InnerSpan parent, InnerSpan span) {
       
    }

    @Override
    public void logContinuedSpan(InnerSpan span) {
        
    }

    @Override
    public void logStoppedSpan(InnerSpan parent, InnerSpan span) {
        
    }
}
