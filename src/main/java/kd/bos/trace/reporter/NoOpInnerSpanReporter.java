/*
 * Span reporter that discards every span, used when no reporter is configured.
 */
package kd.bos.trace.reporter;

import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.InnerSpanReporter;

public class NoOpInnerSpanReporter implements InnerSpanReporter {
    @Override
    public void report(InnerSpan span) {

    }
}
