/*
 * Creates, continues, detaches and closes InnerSpan objects, keeping the current span in
 * SpanContextHolder. A root span takes the current trace id from TraceIdUtil or a fresh one, uses
 * it as its span id too, and goes through a sampler. A child copies trace id, process id,
 * exportability and baggage from its parent and keeps the parent as saved span. The public
 * createSpan methods hand each new span to continueSpan, which wraps it and makes the wrapper
 * current. close acts only on the current span, stopping, reporting and logging it before
 * SpanContextHolder updates its state.
 */
package kd.bos.trace.core;

import java.util.Random;
import java.util.concurrent.Callable;

import kd.bos.trace.instrument.async.SpanContinuingTraceCallable;
import kd.bos.trace.instrument.async.SpanContinuingTraceRunnable;
import kd.bos.trace.log.SpanLogger;
import kd.bos.trace.util.SpanNameUtil;
import kd.bos.trace.util.TraceIdUtil;

public class DefaultTracer implements InnerTracer {
	private static final int MAX_CHARS_IN_SPAN_NAME = 50;
	/**
	 * Used when no sampler is given and for the root spans createChild makes.
	 */
	private final Sampler defaultSampler;
	private final SpanNamer spanNamer;
	private final SpanLogger spanLogger;
	private final InnerSpanReporter spanReporter;
	private final TraceKeys traceKeys;

	public DefaultTracer(Sampler defaultSampler, Random random, SpanNamer spanNamer, SpanLogger spanLogger,
			InnerSpanReporter spanReporter, TraceKeys traceKeys) {
		this(defaultSampler, random, spanNamer, spanLogger, spanReporter, false, traceKeys);
	}

	public DefaultTracer(Sampler defaultSampler, Random random, SpanNamer spanNamer, SpanLogger spanLogger,
			InnerSpanReporter spanReporter, boolean traceId128, TraceKeys traceKeys) {
		this.defaultSampler = defaultSampler;
		this.spanNamer = spanNamer;
		this.spanLogger = spanLogger;
		this.spanReporter = spanReporter;
		// A null TraceKeys is replaced by a new one, so wrap always has keys to pass on.
		this.traceKeys = traceKeys != null ? traceKeys : new TraceKeys();
	}

	@Override
	public InnerSpan createSpan(String name, InnerSpan parent) {
		// With no parent this is a root span; with one, the child is built and then made current
		// through continueSpan.
		if (parent == null) {
			return createSpan(name);
		} else {
			return continueSpan(createChild(parent, name));
		}
	}

	@Override
	public InnerSpan createSpan(String name) {
		return createSpan(name, this.defaultSampler);
	}

	@Override
	public long createTraceId() {
		return createId();
	}

	/**
	 * Reuses the trace id TraceIdUtil reports as current so new spans join that trace; -1 means
	 * there is none, and a fresh id is made.
	 */
	private long getTraceId() {
		long l = TraceIdUtil.getCurrentTraceId();
		if (l != -1) {
			return l;
		}
		return createId();
	}

	@Override
	public InnerSpan createSpan(String name, Sampler sampler) {
		// If a span is already current it becomes the parent, and the sampler argument is not
		// used.
		String shortenedName = SpanNameUtil.shorten(name);
		InnerSpan span;
		if (this.isTracing()) {
			InnerSpan parent = getCurrentSpan();
			span = this.createChild(parent, shortenedName);
		} else {
			long traceId = getTraceId();

			// A root span has no parent, and its span id equals its trace id.
			span = InnerSpan.builder().name(shortenedName).traceId(traceId).spanId(traceId)
					.build();

			// A null sampler falls back to the default one.
			if (sampler == null) {
				sampler = this.defaultSampler;
			}
			span = sampledSpan(span, sampler);
			this.spanLogger.logStartedSpan((InnerSpan) null, span);
		}
		// Either branch ends with the span wrapped and made current.
		return this.continueSpan(span);

	}

	private String shortenNameIfNecessary(String name) {
		int maxLength = name.length() > MAX_CHARS_IN_SPAN_NAME ? MAX_CHARS_IN_SPAN_NAME : name.length();
		return name.substring(0, maxLength);
	}

	@Override
	public InnerSpan detach(InnerSpan span) {
		if (span == null) {
			return null;
		} else {
			InnerSpan cur = SpanContextHolder.getCurrentSpan();
			if (span.equals(cur)) {
				SpanContextHolder.removeCurrentSpan();
			}
			return span.getSavedSpan();
		}
	}

	@Override
	public InnerSpan close(InnerSpan span) {
		if (span == null) {
			return null;
		} else {
			InnerSpan cur = SpanContextHolder.getCurrentSpan();
			InnerSpan savedSpan = span.getSavedSpan();
			if (span.equals(cur)) {
				span.stop();
				if (savedSpan != null && span.getParents().contains(savedSpan.getSpanId())) {
					this.spanReporter.report(span);
					this.spanLogger.logStoppedSpan(savedSpan, span);
				} else if (!span.isRemote()) {
					this.spanReporter.report(span);
					this.spanLogger.logStoppedSpan(null, span);
				}

				InnerSpan finalSavedSpan = savedSpan;

				// SpanContextHolder then updates its state, and each span it passes to this
				// callback is logged as stopped against this span's saved span.
				SpanContextHolder.close(new SpanContextHolder.SpanFunction() {

					@Override
					public void apply(InnerSpan span) {
						DefaultTracer.this.spanLogger.logStoppedSpan(finalSavedSpan, span);
					}
				});
			}
			return savedSpan;
		}
	}

	/**
	 * Builds a child without making it current; the createSpan methods do that afterwards. A null
	 * parent yields a sampled root span instead.
	 */
	InnerSpan createChild(InnerSpan parent, String name) {
		String shortenedName = SpanNameUtil.shorten(name);
		long traceId = getTraceId();
		if (parent == null) {
			InnerSpan span = InnerSpan.builder().name(shortenedName).traceId(traceId)
					.spanId(traceId).build();
			span = sampledSpan(span, this.defaultSampler);
			this.spanLogger.logStartedSpan((InnerSpan) null, span);
			return span;
		} else {
			long id = createId();
			if (!this.isTracing()) {
				// With no span current, the parent is first pushed into SpanContextHolder, so the
				// context holds it before the child is continued.
				SpanContextHolder.push(parent, true);
			}
			// The child lists the parent's span id as its only parent and keeps the parent as
			// saved span, which close later returns.
			InnerSpan span = InnerSpan.builder().name(shortenedName).traceId(parent.getTraceId())
					.parent(parent.getSpanId()).spanId(id).processId(parent.getProcessId()).savedSpan(parent)
					.exportable(parent.isExportable()).baggage(parent.getBaggage()).build();
			this.spanLogger.logStartedSpan(parent, span);
			return span;
		}

	}

	/**
	 * An unsampled span is rebuilt as non-exportable with the same begin, ids and name, which
	 * drops its parents, tags, logs and baggage; because begin is given, it also has no nano
	 * start.
	 */
	private InnerSpan sampledSpan(InnerSpan span, Sampler sampler) {
		if (!sampler.isSampled(span)) {
			return InnerSpan.builder().begin(span.getBegin()).traceId(span.getTraceId())
					.spanId(span.getSpanId()).name(span.getName())
					.exportable(false).build();
		}
		return span;
	}

	private long createId() {
		return TraceIdUtil.createId();
	}

	@Override
	public InnerSpan continueSpan(InnerSpan span) {
		// Logs the continuation, then wraps the span with whatever span is current as saved span
		// and makes the wrapper current; a null span changes nothing.
		if (span != null) {
			this.spanLogger.logContinuedSpan(span);
			InnerSpan newSpan = this.createContinuedSpan(span, SpanContextHolder.getCurrentSpan());
			SpanContextHolder.setCurrentSpan(newSpan);
			return newSpan;
		} else {
			return null;
		}
	}

	private InnerSpan createContinuedSpan(InnerSpan span, InnerSpan saved) {
		// When nothing is current, the span's own saved span is kept, so a child from createChild
		// still points back to its parent.
		if (saved == null && span.getSavedSpan() != null) {
			saved = span.getSavedSpan();
		}
		return new InnerSpan(span, saved);
	}

	@Override
	public InnerSpan getCurrentSpan() {
		return SpanContextHolder.getCurrentSpan();
	}

	@Override
	public boolean isTracing() {
		return SpanContextHolder.isTracing();
	}

	@Override
	public void addTag(String key, String value) {
		InnerSpan s = getCurrentSpan();
		// Only an exportable current span is tagged; with no span, or an unsampled one, the tag is
		// dropped.
		if (s != null && s.isExportable()) {
			s.tag(key, value);
		}
	}


	@Override
	public <V> Callable<V> wrap(Callable<V> callable) {
		// Outside a trace the task is returned unchanged; inside one it is wrapped in
		// SpanContinuingTraceCallable with this tracer, keys and namer.
		if (isTracing()) {
			return new SpanContinuingTraceCallable<>(this, traceKeys, spanNamer, callable);
		} else {
			return callable;
		}
	}

	@Override
	public Runnable wrap(Runnable runnable) {
		if (isTracing()) {
			return new SpanContinuingTraceRunnable(this, traceKeys, spanNamer, runnable);
		} else {
			return runnable;
		}
	}

}
