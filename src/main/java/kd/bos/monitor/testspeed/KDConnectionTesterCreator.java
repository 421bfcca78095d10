/*
 * Builds one KDConnectionSpeedTest per connection creator that KDDriverUtil has registered. It
 * reads that class's private static conCreatorMap by reflection, and it returns whatever it has
 * collected so far if any step throws.
 */
package kd.bos.monitor.testspeed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KDConnectionTesterCreator implements TesterCreator {
	public List<SpeedTest> getTesters() {
		List<SpeedTest> testls = new ArrayList<>();
		try {
			Class<?> kdriverutilcl = Class.forName("kd.bos.ksql.shell.KDDriverUtil");
			Field filed = kdriverutilcl.getDeclaredField("conCreatorMap");
			filed.setAccessible(true);
			// The field is static, so the object passed to get is ignored.
			Map<String, Object> poolmap = (Map) filed.get(kdriverutilcl);
			// keys have the form "url#user"
			poolmap.forEach((k, v) -> {
				// Index 1 must exist, so each key needs a '#' separator.
				String[] urlls = k.split("#");
				testls.add(new KDConnectionSpeedTest(urlls[0], urlls[1]));
			});
		} catch (Exception exception) {
		}
		return testls;
	}
}
