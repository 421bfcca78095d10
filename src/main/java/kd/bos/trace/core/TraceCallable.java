package kd.bos.trace.core;

import java.util.concurrent.Callable;

/**
 * Calls the delegate in a span that is a child of the span current where this wrapper was made.
 * The name is the given one, else the SpanNamer's name for the delegate, else "async".
 */
public class TraceCallable<V> implements Callable<V> {
	private static final String DEFAULT_SPAN_NAME = "async";

	private final InnerTracer tracer;
	private final Callable<V> delegate;
	private final String name;
	private final InnerSpan parent;

	public TraceCallable(InnerTracer tracer, SpanNamer spanNamer, Callable<V> delegate) {
		this(tracer, spanNamer, delegate, null);
	}

	public TraceCallable(InnerTracer tracer, SpanNamer spanNamer, Callable<V> delegate, String name) {
		this.tracer = tracer;
		this.delegate = delegate;
		this.name = name != null ? name : spanNamer.name(delegate, DEFAULT_SPAN_NAME);
		this.parent = tracer.getCurrentSpan();
	}

	@Override
	public V call() throws Exception {
		InnerSpan span = startSpan();
		try {
			return this.delegate.call();
		} finally {
			close(span);
		}
	}

	protected InnerSpan startSpan() {
		return this.tracer.createSpan(getSpanName(), this.parent);
	}

	protected String getSpanName() {
		return this.name;
	}

	/**
	 * Nothing is closed when the thread no longer traces.
	 */
	protected void close(InnerSpan span) {
		if (this.tracer.isTracing()) {
			this.tracer.close(span);
		}
	}

	protected InnerSpan continueSpan(InnerSpan span) {
		return this.tracer.continueSpan(span);
	}

	protected InnerSpan detachSpan(InnerSpan span) {
		if (this.tracer.isTracing()) {
			return this.tracer.detach(span);
		}
		return null;
	}

	public InnerTracer getTracer() {
		return this.tracer;
	}

	public Callable<V> getDelegate() {
		return this.delegate;
	}

	public InnerSpan getParent() {
		return this.parent;
	}
}
