/*
 * Times a set, get and del of one key against the Redis endpoint named by the url. The client from
 * RedisFactory is closed by try-with-resources.
 */
package kd.bos.monitor.testspeed;

import kd.bos.instance.Instance;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

public class RedisSpeedTest implements SpeedTest {
	String url;

	public RedisSpeedTest(String url) {
		this.url = url;
	}

	@Override
	public void doTest() throws Exception {
		try (JedisClient client = RedisFactory.getJedisClient(this.url)) {
			// Key and value include the instance id, so separate instances testing the same Redis
			// each write their own key.
			client.set("speedtest-k-" + Instance.getInstanceId(), "speedtest-v-" + Instance.getInstanceId());
			client.get("speedtest-k-" + Instance.getInstanceId());
			client.del("speedtest-k-" + Instance.getInstanceId());
		}
	}

	@Override
	public String getName() {
		return this.url;
	}

	@Override
	public String getDes() {
		return "redis (set/get/del)";
	}
}
