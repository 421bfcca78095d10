package kd.bos.monitor.testspeed;

import java.util.ArrayList;
import java.util.List;

import kd.bos.zk.ZKFactory;

/**
 * One tester per ZooKeeper url this node has a client for.
 */
public class ZKTesterCreator implements TesterCreator {
	@Override
	public List<SpeedTest> getTesters() {
		List<SpeedTest> testls = new ArrayList<>();
		ZKFactory.poolMap.keySet().forEach(url -> testls.add(new ZKSpeedTest(url)));
		return testls;
	}
}
