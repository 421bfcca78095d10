package kd.bos.monitor.testspeed;

import kd.bos.instance.Instance;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.ACLBackgroundPathAndBytesable;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;

public class ZKSpeedTest implements SpeedTest {
	String url;

	public ZKSpeedTest(String url) {
		this.url = url;
	}

	@Override
	public void doTest() throws Exception {
		CuratorFramework client = ZKFactory.getZKClient(this.url);
		String rootPath = ZKFactory.getZkRootPath(this.url);
		// The instance id is appended straight after rootPath with no separator, so each node uses
		// its own path.
		String p = rootPath + Instance.getInstanceId() + "-zkspeedtest";
		Stat exists = client.checkExists().forPath(p);
		// A node left from an earlier run is reused, so create never hits an existing node.
		if (exists == null) {
			((ACLBackgroundPathAndBytesable) client.create().withMode(CreateMode.PERSISTENT)).forPath(p);
		}
		client.delete().forPath(p);
	}

	@Override
	public String getName() {
		return "zookeeper:" + this.url;
	}

	@Override
	public String getDes() {
		return "zk (createPath/del)";
	}
}
