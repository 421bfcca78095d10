package kd.bos.metric;

/**
 * Hands out metrics named under one prefix, e.g. prefix "kd.metrics.orm.queryDataSet" and timer
 * "algo1" give the timer "kd.metrics.orm.queryDataSet.algo1".
 */
public class MetricClient {
	private final String prefix;

	public MetricClient(String prefix) {
		this.prefix = prefix;
	}

	public Timer timer(String name) {
		return MetricSystem.timer(prefix + "." + name);
	}
}
