package kd.bos.metric;

/**
 * A value that goes up and down; obtained from MetricSystem.counter, backed by a Dropwizard counter.
 */
public class Counter {
	private final com.codahale.metrics.Counter inner;

	Counter(com.codahale.metrics.Counter inner) {
		this.inner = inner;
	}

	public void inc() {
		inner.inc();
	}

	public void dec() {
		inner.dec();
	}

	public long getCount() {
		return inner.getCount();
	}
}
