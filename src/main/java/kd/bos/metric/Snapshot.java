package kd.bos.metric;

/**
 * The durations a Timer has recorded, at the moment it was read; values are in nanoseconds.
 */
public interface Snapshot {
	double getValue(double quantile);

	double getMean();

	long getMin();

	long getMax();

	int size();
}
