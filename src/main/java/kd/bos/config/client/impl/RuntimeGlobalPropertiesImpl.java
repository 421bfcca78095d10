/*
 * Stores runtime global properties as ZooKeeper nodes under a per-cluster runtime/globalproperties
 * path. The constructor makes sure that path exists and then reads through a Configuration for the
 * same path obtained from ConfigurationFactory, while writes go directly to ZooKeeper nodes named
 * rootPath/key.
 */
package kd.bos.config.client.impl;

import java.io.File;
import java.nio.charset.Charset;

import kd.bos.config.client.Configuration;
import kd.bos.config.client.ConfigurationFactory;
import kd.bos.config.client.RuntimeGlobalProperties;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.util.SystemProperties;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;

public class RuntimeGlobalPropertiesImpl extends RuntimeGlobalProperties {
	private static final Charset charset = Charset.forName("UTF-8");
	private CuratorFramework client;
	private Configuration configuration;
	/**
	 * Field initializers run before the constructor body, so rootPath is already set when the
	 * constructor uses it.
	 */
	private String rootPath = getPath();

	public RuntimeGlobalPropertiesImpl() {
		String zookeeper = System.getProperty("configUrl");
		this.client = ZKFactory.getZKClient(zookeeper);
		File file = new File(this.rootPath);
		try {
			createPath(this.client, file);
		} catch (Throwable t) {
			throw new KDException(t, BosErrorCode.configZookeepConfig, new Object[] { "create path failed:" + this.rootPath });
		}
		this.configuration = ConfigurationFactory.getConfigurationByPath(this.rootPath);
	}

	/**
	 * Missing ancestors are created first, recursing until an existing node is found or past the
	 * root. Example: with /a existing and /a/b/c requested, /a/b and then /a/b/c are created as
	 * persistent nodes with no data.
	 */
	private void createPath(CuratorFramework client, File file) throws Exception {
		if (file == null) {
			return;
		}
		// File paths built on Windows contain backslashes, and ZooKeeper paths need forward
		// slashes.
		String path = file.getPath().replaceAll("\\\\", "/");
		Stat exists = client.checkExists().forPath(path);
		if (exists == null) {
			createPath(client, file.getParentFile());

			client.getZookeeperClient().getZooKeeper().create(path, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		}
	}

	private String getPath() {
		String configUrl = SystemProperties.getWithEnv("configUrl");
		return ZKFactory.getZkRootPath(configUrl) + Instance.getClusterName() + "/runtime/globalproperties";
	}

	public String _get(String key) {
		return this.configuration.getProperty(key);
	}

	/**
	 * Writing a value equal to the current one does nothing. Otherwise a missing node is created
	 * and an existing one is overwritten, or deleted for null; version -1 matches any node
	 * version, and null on a missing node does nothing. Failures are wrapped in a KDException.
	 */
	public void _put(String key, String value) {
		if ((value != null) && (value.equals(_get(key)))) {
			return;
		}
		try {
			String path = this.rootPath + "/" + key;
			Stat exists = this.client.checkExists().forPath(path);
			if (exists == null) {
				if (value != null)
					this.client.getZookeeperClient().getZooKeeper().create(path, value.getBytes(charset), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			} else if (value != null)
				this.client.getZookeeperClient().getZooKeeper().setData(path, value.getBytes(charset), -1);
			else
				this.client.getZookeeperClient().getZooKeeper().delete(path, -1);
		} catch (Throwable t) {
			throw new KDException(t, BosErrorCode.configZookeepConfig, new Object[] { "put global property failed. key=" + key + ", value=" + value });
		}
	}
}
