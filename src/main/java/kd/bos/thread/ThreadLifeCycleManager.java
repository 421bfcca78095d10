/*
 * Counts nested start and end calls per thread in a one-element int array held in a ThreadLocal.
 * Only the step from zero to one marks the thread locals and tells the listeners to start, and
 * only the step back to zero tells them to end. Listeners sit in a list sorted by order and are
 * copied under its lock before each notification.
 */
package kd.bos.thread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Marks a thread as managed between start() and end() and tells the listeners, in ascending
 * order, at the outermost start and end only.
 */
public class ThreadLifeCycleManager {

	private static final List<OrderedListener> listeners = new ArrayList<>();

	/**
	 * An int[] rather than an Integer lets the count change in place without another set call.
	 */
	private static final ThreadLocal<int[]> depth = new ThreadLocal<>();

	public static void addListener(ThreadLifeCycleListener listener, int order) {
		synchronized (listeners) {
			listeners.add(new OrderedListener(listener, order));
			// Collections.sort is stable, so listeners with the same order keep their registration
			// order.
			Collections.sort(listeners, Comparator.comparingInt(l -> l.order));
		}
	}

	public static void start() {
		int[] d = depth.get();
		if (d == null) {
			d = new int[1];
			depth.set(d);
		}
		// Post-increment: a nested start sees 1, raises it to 2 and notifies nobody.
		if (d[0]++ == 0) {
			// Marking comes before the listeners start, so thread locals they set count as taken
			// during the run and are not kept by clearCurrentThreadLocals.
			ThreadLocalUtils.mark();
			for (OrderedListener l : snapshot()) {
				l.listener.start();
			}
		}
	}

	public static void end() {
		int[] d = depth.get();
		// An end without a matching start is ignored instead of driving the count below zero.
		if (d == null || d[0] <= 0) {
			return;
		}
		if (--d[0] == 0) {
			// Removing the ThreadLocal rather than leaving a zero count means a pooled thread
			// keeps nothing between tasks.
			depth.remove();
			for (OrderedListener l : snapshot()) {
				l.listener.end();
			}
		}
	}

	static boolean isStarted() {
		int[] d = depth.get();
		return d != null && d[0] > 0;
	}

	public static Runnable wrapRunnable(Runnable runnable) {
		return () -> {
			start();
			try {
				runnable.run();
			} finally {
				end();
			}
		};
	}

	public static ExecutorService wrapExecutorService(ExecutorService executorService) {
		return new ManagedExecutorService(executorService);
	}

	/**
	 * Copying under the lock lets listeners run without holding it, so a listener that registers
	 * another one does not disturb the loop in progress.
	 */
	private static List<OrderedListener> snapshot() {
		synchronized (listeners) {
			return new ArrayList<>(listeners);
		}
	}

	private static class OrderedListener {
		final ThreadLifeCycleListener listener;
		final int order;

		OrderedListener(ThreadLifeCycleListener listener, int order) {
			this.listener = listener;
			this.order = order;
		}
	}

	/**
	 * Every task (submit and invoke build theirs through execute) runs wrapped.
	 */
	private static class ManagedExecutorService extends AbstractExecutorService {

		private final ExecutorService delegate;

		ManagedExecutorService(ExecutorService delegate) {
			this.delegate = delegate;
		}

		@Override
		public void execute(Runnable command) {
			delegate.execute(wrapRunnable(command));
		}

		@Override
		public void shutdown() {
			delegate.shutdown();
		}

		@Override
		public List<Runnable> shutdownNow() {
			return delegate.shutdownNow();
		}

		@Override
		public boolean isShutdown() {
			return delegate.isShutdown();
		}

		@Override
		public boolean isTerminated() {
			return delegate.isTerminated();
		}

		@Override
		public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
			return delegate.awaitTermination(timeout, unit);
		}
	}
}
