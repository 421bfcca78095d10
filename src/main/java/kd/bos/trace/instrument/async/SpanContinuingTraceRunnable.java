/*
 * Wraps a Runnable so that it continues the parent span held by the TraceRunnable base when one
 * exists. Otherwise it delegates span creation to an inner LocalComponentTraceRunnable, which
 * makes a new async-tagged span. run starts or continues the span, runs the delegate and ends the
 * span in a finally block, even on exceptions.
 */
package kd.bos.trace.instrument.async;

import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.InnerTracer;
import kd.bos.trace.core.SpanNamer;
import kd.bos.trace.core.TraceKeys;
import kd.bos.trace.core.TraceRunnable;

public class SpanContinuingTraceRunnable extends TraceRunnable {
	private final LocalComponentTraceRunnable traceRunnable;

	public SpanContinuingTraceRunnable(InnerTracer tracer, TraceKeys traceKeys, SpanNamer spanNamer,
			Runnable delegate) {
		super(tracer, spanNamer, delegate);
		this.traceRunnable = new LocalComponentTraceRunnable(tracer, traceKeys, spanNamer, delegate);
	}

	public SpanContinuingTraceRunnable(InnerTracer tracer, TraceKeys traceKeys, SpanNamer spanNamer, Runnable delegate,
			String name) {
		super(tracer, spanNamer, delegate, name);
		this.traceRunnable = new LocalComponentTraceRunnable(tracer, traceKeys, spanNamer, delegate, name);
	}

	public void run() {
		InnerSpan span = startSpan();
		try {
			getDelegate().run();
		} finally {
			close(span);
		}
	}

	protected InnerSpan startSpan() {
		InnerSpan span = getParent();
		if (span == null) {
			return this.traceRunnable.startSpan();
		}
		return continueSpan(span);
	}

	/**
	 * Mirrors startSpan's null check: a span this object opened is closed, while a continued
	 * parent span is detached and not closed.
	 */
	protected void close(InnerSpan span) {
		if (getParent() == null) {
			super.close(span);
		} else {
			super.detachSpan(span);
		}
	}
}
