package kd.bos.cache;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import kd.bos.config.client.ConfigurationFactory;
import kd.bos.config.client.ZkTestConfig;

/**
 * For the cache tests: the "node/key" settings of conf/cluster.properties written to this machine's ZooKeeper
 * under a root and cluster of this JVM's own (kdtest-cache-&lt;pid&gt;), so Redis session keys and the broadcast
 * exchange are this test's alone; the settings become system properties. The root goes when the JVM ends.
 */
public class CacheTestCluster {

	private static final String NAME = "kdtest-cache-" + ManagementFactory.getRuntimeMXBean().getName().replaceAll("[^0-9A-Za-z]", "-");

	private static boolean loaded = false;

	public static synchronized void load() throws Exception {
		if (loaded) {
			return;
		}
		Properties settings = new Properties();
		try (InputStreamReader in = new InputStreamReader(new FileInputStream("conf/cluster.properties"), StandardCharsets.UTF_8)) {
			settings.load(in);
		}
		ZkTestConfig zk = new ZkTestConfig("/" + NAME, NAME);
		for (String name : settings.stringPropertyNames()) {
			int i = name.indexOf('/');
			if (i > 0) {
				zk.put("config/" + name.substring(0, i) + "/prop/" + name.substring(i + 1), settings.getProperty(name));
			}
		}
		zk.useAsGlobal(settings.getProperty("appName"));
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				zk.close();
			} catch (Exception e) {
				// the tree stays under a name no other run uses
			}
		}));
		ConfigurationFactory.getGlobalConfiguration();
		loaded = true;
	}
}
