/*
 * Wraps a Callable so that it continues the parent span held by the TraceCallable base when there
 * is one. Otherwise it starts a fresh async local-component span through an inner
 * LocalComponentTraceCallable built with the same tracer, namer, name and delegate. call starts or
 * continues the span, returns the delegate's result and ends the span in a finally block.
 */
package kd.bos.trace.instrument.async;

import java.util.concurrent.Callable;

import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.InnerTracer;
import kd.bos.trace.core.SpanNamer;
import kd.bos.trace.core.TraceCallable;
import kd.bos.trace.core.TraceKeys;

public class SpanContinuingTraceCallable<V> extends TraceCallable<V> {
	private final LocalComponentTraceCallable<V> traceCallable;

	public SpanContinuingTraceCallable(InnerTracer tracer, TraceKeys traceKeys, SpanNamer spanNamer,
			Callable<V> delegate) {
		super(tracer, spanNamer, delegate);
		this.traceCallable = new LocalComponentTraceCallable<>(tracer, traceKeys, spanNamer, delegate);
	}

	public SpanContinuingTraceCallable(InnerTracer tracer, TraceKeys traceKeys, SpanNamer spanNamer, String name,
			Callable<V> delegate) {
		super(tracer, spanNamer, delegate, name);
		this.traceCallable = new LocalComponentTraceCallable<>(tracer, traceKeys, spanNamer, name, delegate);
	}

	public V call() throws Exception {
		InnerSpan span = startSpan();
		try {
			return getDelegate().call();
		} finally {
			close(span);
		}
	}

	protected InnerSpan startSpan() {
		InnerSpan span = getParent();
		if (span == null) {
			return this.traceCallable.startSpan();
		}
		return continueSpan(span);
	}

	/**
	 * Both this method and startSpan test getParent(), so a span started here is closed while a
	 * continued parent is only detached.
	 */
	protected void close(InnerSpan span) {
		if (getParent() == null) {
			super.close(span);
		} else {
			super.detachSpan(span);
		}
	}
}
