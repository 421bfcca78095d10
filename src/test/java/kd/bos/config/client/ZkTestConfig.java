package kd.bos.config.client;

import java.nio.charset.StandardCharsets;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;

/**
 * Test support: writes a cluster's configuration nodes under a ZooKeeper root of its own
 * (ZooKeeper at -Dtest.zookeeper, default 127.0.0.1:2181), points the global configuration at
 * it, and deletes the root on close.
 */
public class ZkTestConfig implements AutoCloseable {

	public static final String ZOOKEEPER = System.getProperty("test.zookeeper", "127.0.0.1:2181");

	private final CuratorFramework client;
	private final String root;
	private final String cluster;

	public ZkTestConfig(String root, String cluster) throws Exception {
		this.root = root;
		this.cluster = cluster;
		this.client = CuratorFrameworkFactory.newClient(ZOOKEEPER, new RetryOneTime(1000));
		client.start();
		close(false);
	}

	/**
	 * Creates or changes the node at root/cluster/path.
	 */
	public void put(String path, String value) throws Exception {
		String full = root + "/" + cluster + "/" + path;
		byte[] data = value.getBytes(StandardCharsets.UTF_8);
		if (client.checkExists().forPath(full) == null) {
			client.create().creatingParentsIfNeeded().forPath(full, data);
		} else {
			client.setData().forPath(full, data);
		}
	}

	public void delete(String path) throws Exception {
		client.delete().forPath(root + "/" + cluster + "/" + path);
	}

	/**
	 * Sets the system properties ConfigurationFactory starts from.
	 */
	public void useAsGlobal(String appName) {
		System.setProperty("configUrl", ZOOKEEPER + root);
		System.setProperty("clusterName", cluster);
		System.setProperty("appName", appName);
	}

	@Override
	public void close() throws Exception {
		close(true);
	}

	private void close(boolean closeClient) throws Exception {
		if (client.checkExists().forPath(root) != null) {
			client.delete().deletingChildrenIfNeeded().forPath(root);
		}
		if (closeClient) {
			client.close();
		}
	}

}
