/*
 * Feeds each kind of metric from MetricSystem known values and reads them back both from the
 * objects and over JMX by their registered names. It also shows that asking again by the same
 * name, directly or through a MetricClient prefix, reaches the metric already registered.
 */
package kd.bos.metric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import kd.bos.util.JmxUtils;

/**
 * Metrics count what they are given and show under "kd.metrics:name=..." over JMX, where the HA
 * server manager reads them.
 */
public class MetricSystemTest {

	@Test
	public void countersMetersTimersAndGaugesCountWhatTheyAreGiven() throws Exception {
		Counter active = MetricSystem.counter("kd.metrics.test.activeRequests");
		active.inc();
		active.inc();
		// Two increments and one decrement leave the count at 1.
		active.dec();
		Meter errors = MetricSystem.meter("kd.metrics.test.errors");
		errors.mark();
		// mark() adds 1 and mark(4) adds 4, so the meter counts 5.
		errors.mark(4);
		Timer timer = MetricSystem.timer("kd.metrics.test.requestTimer");
		timer.update(3, TimeUnit.MILLISECONDS);
		assertEquals("x", timer.time(() -> "x"));
		// The timer ends with three records: the explicit 3 ms, the timed supplier, and this
		// context, which is recorded when try closes it.
		try (Timer.Context context = timer.time()) {
			Thread.sleep(2);
		}
		AtomicInteger size = new AtomicInteger(7);
		MetricSystem.registerGauge("kd.metrics.test.size", size::get);

		assertEquals(1L, JmxUtils.getAtt("kd.metrics:name=kd.metrics.test.activeRequests", "Count"));
		assertEquals(5L, JmxUtils.getAtt("kd.metrics:name=kd.metrics.test.errors", "Count"));
		assertEquals(3L, timer.getCount());
		assertEquals(3L, JmxUtils.getAtt("kd.metrics:name=kd.metrics.test.requestTimer", "Count"));
		assertEquals(3, timer.getSnapshot().size());
		assertTrue(timer.getSnapshot().getMax() >= TimeUnit.MILLISECONDS.toNanos(3));
		// The gauge's supplier yields an Integer, hence 7 rather than 7L; it is read on each
		// query, so setting 9 shows at once.
		assertEquals(7, JmxUtils.getAtt("kd.metrics:name=kd.metrics.test.size", "Value"));
		size.set(9);
		assertEquals(9, JmxUtils.getAtt("kd.metrics:name=kd.metrics.test.size", "Value"));

		assertEquals(1L, MetricSystem.counter("kd.metrics.test.activeRequests").getCount());
		// The prefix kd.metrics.test plus requestTimer reaches the same timer, as its count of 3
		// shows.
		assertEquals(3L, new MetricClient("kd.metrics.test").timer("requestTimer").getCount());
	}
}
