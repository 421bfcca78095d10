/*
 * Registers three observers, a throwing one and a recording one on one key and another on a second
 * key, then fires the first key twice. The result shows that a failing observer does not stop the
 * rest, that other keys' observers are not called, and that a null value is passed through.
 */
package kd.bos.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ConfigurationUtilTest {

	@Test
	public void fireChangedReachesEveryObserverOfTheKeyOnly() {
		List<String> seen = new ArrayList<>();
		// Registered first, so the recording observer after it must still run for the test to
		// pass.
		ConfigurationUtil.observeChange("test.util.key", (key, value) -> {
			throw new IllegalStateException("a failing listener");
		});
		ConfigurationUtil.observeChange("test.util.key", (key, value) -> seen.add(key + "=" + value));
		ConfigurationUtil.observeChange("test.util.other", (key, value) -> seen.add("other"));

		ConfigurationUtil.fireChanged("test.util.key", "v2");
		ConfigurationUtil.fireChanged("test.util.key", null);
		// "other" is absent because test.util.other was never fired.
		assertEquals("[test.util.key=v2, test.util.key=null]", seen.toString());
	}
}
