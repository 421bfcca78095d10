package kd.bos.trace.instrument.async;

import java.util.concurrent.Callable;

import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.InnerTracer;
import kd.bos.trace.core.SpanNamer;
import kd.bos.trace.core.TraceCallable;
import kd.bos.trace.core.TraceKeys;

/**
 * Calls the delegate inside a new span made a child of getParent() and tagged as a local "async"
 * component, as LocalComponentTraceRunnable does for a Runnable.
 */
public class LocalComponentTraceCallable<V> extends TraceCallable<V> {
	protected static final String ASYNC_COMPONENT = "async";

	private final TraceKeys traceKeys;

	public LocalComponentTraceCallable(InnerTracer tracer, TraceKeys traceKeys, SpanNamer spanNamer,
			Callable<V> delegate) {
		super(tracer, spanNamer, delegate);
		this.traceKeys = traceKeys;
	}

	public LocalComponentTraceCallable(InnerTracer tracer, TraceKeys traceKeys, SpanNamer spanNamer, String name,
			Callable<V> delegate) {
		super(tracer, spanNamer, delegate, name);
		this.traceKeys = traceKeys;
	}

	@Override
	protected InnerSpan startSpan() {
		InnerSpan span = getTracer().createSpan(getSpanName(), getParent());
		getTracer().addTag("lc", ASYNC_COMPONENT);
		getTracer().addTag(this.traceKeys.getAsync().getPrefix() + this.traceKeys.getAsync().getThreadNameKey(),
				Thread.currentThread().getName());
		return span;
	}
}
