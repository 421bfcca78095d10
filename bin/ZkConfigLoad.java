// Writes the "<node>/<key>" settings of a cluster settings file (conf/cluster.properties) into ZooKeeper
// as <root><clusterName>/config/<node>/prop/<key>, creating missing parents.
// usage: java -cp <classpath> bin/ZkConfigLoad.java <settings file>
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

public class ZkConfigLoad {
	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.UTF_8)) {
			settings.load(in);
		}
		// A JVM system property of the same name wins over the file's value; with neither set,
		// configUrl is null and indexOf below throws NullPointerException.
		String configUrl = System.getProperty("configUrl", settings.getProperty("configUrl"));
		String clusterName = System.getProperty("clusterName", settings.getProperty("clusterName"));
		// The split is at the first slash: "host:2181/kd" gives address "host:2181" and root
		// "/kd", which becomes "/kd/" below; without a slash the root is "/".
		int slash = configUrl.indexOf('/');
		String address = slash < 0 ? configUrl : configUrl.substring(0, slash);
		String root = slash < 0 ? "/" : configUrl.substring(slash);
		if (!root.endsWith("/")) {
			root += "/";
		}
		// Base sleep of 1000 ms and at most 3 retries; try-with-resources closes the client on
		// success or failure.
		try (CuratorFramework client = CuratorFrameworkFactory.newClient(address, new ExponentialBackoffRetry(1000, 3))) {
			client.start();
			int count = 0;
			for (String name : settings.stringPropertyNames()) {
				// Names without a slash, such as configUrl and clusterName, are not written. The
				// split is at the first slash, so "common/mcdburl_ksql" gives node "common" and
				// key "mcdburl_ksql", and "a/b/c" gives key "b/c".
				int i = name.indexOf('/');
				if (i < 0) {
					continue;
				}
				String path = root + clusterName + "/config/" + name.substring(0, i) + "/prop/" + name.substring(i + 1);
				byte[] value = settings.getProperty(name).getBytes(StandardCharsets.UTF_8);
				// An absent node is created along with any missing parents; an existing one has
				// its data overwritten, so a rerun replaces earlier values.
				if (client.checkExists().forPath(path) == null) {
					client.create().creatingParentsIfNeeded().forPath(path, value);
				} else {
					client.setData().forPath(path, value);
				}
				// Only written settings are counted; skipped names are not.
				count++;
			}
			System.out.println("loaded " + count + " settings into " + address + root + clusterName + "/config");
		}
	}
}
