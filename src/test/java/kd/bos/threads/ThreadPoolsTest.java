/*
 * Tests how RequestContext is bound to a thread and passed into ThreadPool tasks. copyAndSet binds
 * a context whose fields also appear as a string map in ThreadTruck. executeIncludeRequestContext
 * gives the task a separate context with the same tenant, account and user, the client
 * "ThreadPool" and a trace id, while plain execute gives the task none. copy keeps identity fields
 * but not the trace id. Each test makes its own single-thread pool and closes it in finally.
 */
package kd.bos.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.framework.lifecycle.LocalClusterConfig;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.CoreConstants;

/**
 * F1: a request context is bound to its thread and carried into thread pool tasks.
 */
public class ThreadPoolsTest {

	@BeforeClass
	public static void setUp() throws Exception {
		LocalClusterConfig.load();
	}

	@Test
	public void contextIsCarriedIntoPoolTask() throws Exception {
		RequestContext rc = RequestContext.create();
		rc.setTenantId("t-f1");
		rc.setAccountId("a-f1");
		rc.setUserId("u-f1");
		// Binds rc's values to the current thread, which the next two assertions read back.
		RequestContext.copyAndSet(rc);
		assertEquals("t-f1", RequestContext.get().getTenantId());
		@SuppressWarnings("unchecked")
		Map<String, String> bound = (Map<String, String>) ThreadTruck.get(CoreConstants.KEY_REQUESTCONTEXT_INFO);
		assertEquals("t-f1", bound.get(RequestContext.key_tenantId));

		AtomicReference<RequestContext> seen = new AtomicReference<>();
		// The latch lets the test wait for the task. await returns false after 10 s, so a task
		// that never runs fails the test instead of hanging it.
		CountDownLatch done = new CountDownLatch(1);
		ThreadPool pool = ThreadPools.newFixedThreadPool("svc-test-f1", 1);
		try {
			pool.executeIncludeRequestContext(() -> {
				seen.set(RequestContext.get());
				done.countDown();
			});
			assertEquals(true, done.await(10, TimeUnit.SECONDS));
		} finally {
			pool.close();
		}
		RequestContext inTask = seen.get();
		assertNotNull(inTask);
		// The task's context is a different object from the caller's, even though it holds the
		// same values.
		assertNotSame(RequestContext.get(), inTask);
		assertEquals("t-f1", inTask.getTenantId());
		assertEquals("a-f1", inTask.getAccountId());
		assertEquals("u-f1", inTask.getUserId());
		assertEquals("ThreadPool", inTask.getClient());
		assertNotNull(inTask.getTraceId());
	}

	@Test
	public void plainTaskGetsNoContext() throws Exception {
		// Gives the calling side a context, so a null seen in the task shows that execute does not
		// carry it over.
		RequestContext.create().setTenantId("t-f1-plain");
		// Seeded with a non-null value, so the null at the end means the task overwrote it with
		// its own RequestContext.get().
		AtomicReference<RequestContext> seen = new AtomicReference<>(RequestContext.create(false));
		CountDownLatch done = new CountDownLatch(1);
		ThreadPool pool = ThreadPools.newFixedThreadPool("svc-test-f1-plain", 1);
		try {
			pool.execute(() -> {
				seen.set(RequestContext.get());
				done.countDown();
			});
			assertEquals(true, done.await(10, TimeUnit.SECONDS));
		} finally {
			pool.close();
		}
		assertNull(seen.get());
	}

	@Test
	public void copyKeepsIdentityButNotTraceId() {
		RequestContext rc = RequestContext.create(false);
		rc.setTenantId("t-copy");
		rc.setUserId("u-copy");
		rc.setTraceId("trace-copy");
		RequestContext copy = RequestContext.copy(rc);
		assertEquals("t-copy", copy.getTenantId());
		assertEquals("u-copy", copy.getUserId());
		assertNotSame(rc, copy);
		// Checked by inequality only, so the copy may have a new trace id or none.
		assertEquals(false, "trace-copy".equals(copy.getTraceId()));
	}
}
