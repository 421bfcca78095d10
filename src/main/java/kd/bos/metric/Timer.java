package kd.bos.metric;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Times events and keeps their rate and duration distribution; obtained from MetricSystem.timer.
 */
public interface Timer {
	long getCount();

	double getFifteenMinuteRate();

	double getFiveMinuteRate();

	double getMeanRate();

	double getOneMinuteRate();

	Snapshot getSnapshot();

	void update(long duration, TimeUnit unit);

	<T> T time(Callable<T> event) throws Exception;

	Context time();

	/**
	 * A running timing; stop or close records the elapsed time once.
	 */
	interface Context extends AutoCloseable {
		@Override
		void close();

		/**
		 * Returns the elapsed time in nanoseconds.
		 */
		long stop();
	}
}
