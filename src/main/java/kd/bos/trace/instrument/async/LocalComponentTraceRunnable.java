/*
 * Wraps a Runnable so that it runs inside a new span, a child of the parent span held by the
 * TraceRunnable base, tagged as an async local component along with the name of the thread that
 * runs it. run opens the span, runs the delegate and closes the span in a finally block, so the
 * span is closed even when the delegate throws.
 */
package kd.bos.trace.instrument.async;

import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.InnerTracer;
import kd.bos.trace.core.SpanNamer;
import kd.bos.trace.core.TraceKeys;
import kd.bos.trace.core.TraceRunnable;

public class LocalComponentTraceRunnable extends TraceRunnable {
	protected static final String ASYNC_COMPONENT = "async";

	private final TraceKeys traceKeys;

	public LocalComponentTraceRunnable(InnerTracer tracer, TraceKeys traceKeys, SpanNamer spanNamer,
			Runnable delegate) {
		super(tracer, spanNamer, delegate);
		this.traceKeys = traceKeys;
	}

	public LocalComponentTraceRunnable(InnerTracer tracer, TraceKeys traceKeys, SpanNamer spanNamer,
			Runnable delegate, String name) {
		super(tracer, spanNamer, delegate, name);
		this.traceKeys = traceKeys;
	}

	@Override
	public void run() {
		InnerSpan span = startSpan();
		try {
			getDelegate().run();
		} finally {
			close(span);
		}
	}

	@Override
	protected InnerSpan startSpan() {
		InnerSpan span = getTracer().createSpan(getSpanName(), getParent());
		getTracer().addTag("lc", ASYNC_COMPONENT);
		// The tag key joins the async prefix and the thread-name key from TraceKeys. Because
		// startSpan is called from run, the value is the thread executing the task, not the one
		// that submitted it.
		getTracer().addTag(this.traceKeys.getAsync().getPrefix() + this.traceKeys.getAsync().getThreadNameKey(),
				Thread.currentThread().getName());
		return span;
	}
}
