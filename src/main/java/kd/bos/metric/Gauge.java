package kd.bos.metric;

/**
 * A value read on demand; registered with MetricSystem.registerGauge.
 */
public interface Gauge<T> {
	T getValue();
}
