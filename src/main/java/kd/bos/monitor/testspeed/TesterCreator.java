/*
 * Supplies the speed tests to run, as a collection of SpeedTest instances.
 */
package kd.bos.monitor.testspeed;

import java.util.Collection;

public interface TesterCreator {

	Collection<? extends SpeedTest> getTesters();
}
