/*
 * Contract for one timed probe: doTest does the work, and test returns its wall-clock duration in
 * milliseconds.
 */
package kd.bos.monitor.testspeed;

public interface SpeedTest {
	public void doTest() throws Exception;

	public String getName();

	public String getDes();

	default public long test() throws Exception {
		long start = System.currentTimeMillis();
		doTest();
		return System.currentTimeMillis() - start;
	}
}
