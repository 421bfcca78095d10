/*
 * Creates one RedisSpeedTest for each key in RedisFactory's private static poolMap, which it reads
 * by reflection. The map values are ignored, and if any step fails it returns an empty list.
 */
package kd.bos.monitor.testspeed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RedisTesterCreator implements TesterCreator {
	@Override
	public List<SpeedTest> getTesters() {
		List<SpeedTest> testls = new ArrayList<>();
		try {
			Class<?> redisfactorycl = Class.forName("kd.bos.redis.RedisFactory");
			Field filed = redisfactorycl.getDeclaredField("poolMap");
			filed.setAccessible(true);
			Map<String, Object> poolmap = (Map) filed.get(redisfactorycl);
			poolmap.forEach((k, v) -> {
				testls.add(new RedisSpeedTest(k));
			});
		} catch (Exception exception) {
		}
		return testls;
	}
}
