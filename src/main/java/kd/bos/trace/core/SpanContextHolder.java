package kd.bos.trace.core;

/**
 * The current span of each thread, stacked: every pushed span remembers the context it replaced.
 * A context pushed with autoClose is closed together with the span above it.
 */
public class SpanContextHolder {
	private static final ThreadLocal<Context> current = new ThreadLocal<>();

	public static InnerSpan getCurrentSpan() {
		Context c = current.get();
		return c == null ? null : c.span;
	}

	public static void setCurrentSpan(InnerSpan span) {
		push(span, false);
	}

	public static void removeCurrentSpan() {
		current.remove();
	}

	public static boolean isTracing() {
		return current.get() != null;
	}

	/**
	 * Pushing the span that is already current changes nothing.
	 */
	public static void push(InnerSpan span, boolean autoClose) {
		Context c = current.get();
		if (span == null || (c != null && span.equals(c.span))) {
			return;
		}
		current.set(new Context(span, autoClose, c));
	}

	/**
	 * Pops the current span, then every auto-close span beneath it, restoring the first span that
	 * is not auto-close. The function is applied to each span that becomes uncovered (null at the
	 * bottom).
	 */
	public static void close(SpanFunction function) {
		Context c = current.get();
		current.remove();
		while (c != null) {
			c = c.parent;
			function.apply(c == null ? null : c.span);
			if (c != null && !c.autoClose) {
				current.set(c);
				return;
			}
		}
	}

	public interface SpanFunction {
		void apply(InnerSpan span);
	}

	private static class Context {
		final InnerSpan span;
		final boolean autoClose;
		final Context parent;

		Context(InnerSpan span, boolean autoClose, Context parent) {
			this.span = span;
			this.autoClose = autoClose;
			this.parent = parent;
		}
	}
}
