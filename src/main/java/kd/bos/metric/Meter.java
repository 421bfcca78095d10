package kd.bos.metric;

/**
 * Marks occurrences of an event; obtained from MetricSystem.meter, backed by a Dropwizard meter.
 */
public class Meter {
	private final com.codahale.metrics.Meter inner;

	Meter(com.codahale.metrics.Meter inner) {
		this.inner = inner;
	}

	public void mark() {
		inner.mark();
	}

	public void mark(int n) {
		inner.mark(n);
	}

	public long getCount() {
		return inner.getCount();
	}
}
