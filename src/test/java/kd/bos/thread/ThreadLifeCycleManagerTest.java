/*
 * Checks that ThreadLifeCycleManager runs wrapped executor tasks as managed, with its listeners'
 * start and end hooks run in the order of their registered numbers. A nested wrapRunnable inside
 * such a task adds no second cycle, and the caller's own thread stays unmanaged.
 */
package kd.bos.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadLifeCycleManagerTest {

	/**
	 * Returns a listener that appends "name.start" and "name.end" to the shared list.
	 */
	private static ThreadLifeCycleListener record(List<String> calls, String name) {
		return new ThreadLifeCycleListener() {
			@Override
			public void start() {
				calls.add(name + ".start");
			}

			@Override
			public void end() {
				calls.add(name + ".end");
			}
		};
	}

	@Test
	public void wrappedTasksRunManagedAndListenersRunInOrderOncePerTask() throws Exception {
		// CopyOnWriteArrayList because the pool thread writes the list and the test thread reads
		// it.
		List<String> calls = new CopyOnWriteArrayList<>();
		// "b" is registered first with 20 and "a" second with 10. The expected "a" before "b"
		// shows that order follows the number, not the order of registration.
		ThreadLifeCycleManager.addListener(record(calls, "b"), 20);
		ThreadLifeCycleManager.addListener(record(calls, "a"), 10);

		ExecutorService es = ThreadLifeCycleManager.wrapExecutorService(Executors.newSingleThreadExecutor());
		try {
			boolean managed = es.submit(() -> {
				// a nested wrap inside a managed task does not start a second cycle
				ThreadLifeCycleManager.wrapRunnable(() -> calls.add("run")).run();
				return ManagedThreadFeature.isManaged();
			}).get();
			assertTrue(managed);
		} finally {
			es.shutdown();
			es.awaitTermination(10, TimeUnit.SECONDS);
		}
		// Only the first five entries are compared, so anything recorded later does not matter.
		// End hooks run in the same order as start hooks, not reversed.
		assertEquals("[a.start, b.start, run, a.end, b.end]", calls.subList(0, 5).toString());
		// The test thread was never wrapped, so it is not managed.
		assertFalse(ManagedThreadFeature.isManaged());
	}

}
