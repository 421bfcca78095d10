package kd.bos.framework.lifecycle;

import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import kd.bos.config.client.ConfigurationFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * For tests: the settings of conf/cluster.properties, loaded into this machine's ZooKeeper under a
 * root of its own (/kd-test-service-&lt;pid&gt;), with this JVM set up as a node of cluster svc-test. The tree is
 * removed when the JVM ends.
 */
public class LocalClusterConfig {

	private static final String ZK = "127.0.0.1:2181";
	// one root per test JVM: a JVM that is ending removes only its own
	private static final String ROOT = "/kd-test-service-" + ManagementFactory.getRuntimeMXBean().getName().replaceAll("[^0-9A-Za-z]", "-");

	private static boolean loaded = false;

	public static synchronized void load() throws Exception {
		if (loaded) {
			return;
		}
		Properties settings = new Properties();
		try (InputStreamReader in = new InputStreamReader(new FileInputStream("conf/cluster.properties"), StandardCharsets.UTF_8)) {
			settings.load(in);
		}
		// the session manager scans once a second instead of every 5 s
		settings.setProperty("common/sessionmanager.sleepsecond", "1");
		// configured services for ServiceConfigTest
		settings.setProperty("mservice/bos.lifecycle.servicelist", ServiceConfigTest.SERVICE_LIST);
		String clusterName = "svc-test";
		try (CuratorFramework client = CuratorFrameworkFactory.newClient(ZK, new ExponentialBackoffRetry(1000, 3))) {
			client.start();
			for (String name : settings.stringPropertyNames()) {
				int i = name.indexOf('/');
				if (i < 0) {
					continue;
				}
				String path = ROOT + "/" + clusterName + "/config/" + name.substring(0, i) + "/prop/" + name.substring(i + 1);
				byte[] value = settings.getProperty(name).getBytes(StandardCharsets.UTF_8);
				if (client.checkExists().forPath(path) == null) {
					client.create().creatingParentsIfNeeded().forPath(path, value);
				} else {
					client.setData().forPath(path, value);
				}
			}
		}
		System.setProperty("configUrl", ZK + ROOT);
		System.setProperty("clusterName", clusterName);
		System.setProperty("appName", settings.getProperty("appName"));
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try (CuratorFramework client = CuratorFrameworkFactory.newClient(ZK, new ExponentialBackoffRetry(1000, 1))) {
				client.start();
				client.delete().deletingChildrenIfNeeded().forPath(ROOT);
			} catch (Exception e) {
				// the tree stays; it is rewritten on the next run
			}
		}));
		// as the node's ConfigurationService does: the settings become system properties
		ConfigurationFactory.getGlobalConfiguration();
		loaded = true;
	}
}
