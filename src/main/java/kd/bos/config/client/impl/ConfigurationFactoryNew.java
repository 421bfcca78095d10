/*
 * Builds the global configuration from ZooKeeper at construction. init reads configUrl and the
 * cluster and app names, checks that the common property path and each app property path have
 * child nodes, and records the app paths followed by the common path. initVar builds the VarMap
 * from the common var path. initGlobal then stacks system properties, the environment,
 * app.properties and one ZookeeperConfiguration per recorded path into an ABCConfiguration,
 * wrapped by the VarProxyConfiguration that _getGlobalConfiguration returns. Finally the JVM
 * system properties are replaced by a _Properties built from the current ones.
 */
package kd.bos.config.client.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.config.client.Configuration;
import kd.bos.config.client.ConfigurationFactory;
import kd.bos.config.client.abc.ABCConfiguration;
import kd.bos.config.client.abc.ApplicationPropertiesConfiguration;
import kd.bos.config.client.abc.SystemEnvConfiguration;
import kd.bos.config.client.abc.SystemPropertiesConfiguration;
import kd.bos.config.client.util.ConfigUtils;
import kd.bos.config.client.var.VarChangeListener;
import kd.bos.config.client.var.VarItem;
import kd.bos.config.client.var.VarMap;
import kd.bos.config.client.var.VarProxyConfiguration;
import kd.bos.config.client.var.VarSystemPropertySetter;
import kd.bos.config.client.zk.ZookeeperConfiguration;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.util.SystemProperties;
import kd.bos.zk.ZKFactory;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.curator.framework.CuratorFramework;

public class ConfigurationFactoryNew extends ConfigurationFactory {

	private String configUrl = null;
	private String clusterName = null;
	private String[] configAppName = null;

	private String commonVarPath = null;
	private String commonPropertyPath = null;

	private List<String> pathLs = new ArrayList<String>(4);

	private VarMap varMap = null;

	ABCConfiguration abcConfiguration;

	public ConfigurationFactoryNew() {
		init();
	}

	private void init() {
		// A NUL list delimiter keeps commons-configuration from splitting comma-containing values
		// into lists.
		AbstractConfiguration.setDefaultListDelimiter('\000');
		this.configUrl = SystemProperties.getWithEnv("configUrl");
		if (this.configUrl == null) {
			throw new KDException(BosErrorCode.zookeepConfiguration, new Object[] { "Config Url not assigned,configUrl" });
		}
		this.clusterName = Instance.getClusterName();
		this.configAppName = Instance.getConfigAppName();

		this.commonVarPath = ConfigUtils.getCommonVarPath(this.clusterName);
		this.commonPropertyPath = ConfigUtils.getCommonPropertyPath(this.clusterName);

		CuratorFramework client = ZKFactory.getZKClient(this.configUrl);
		List<String> child = null;
		try {
			child = client.getChildren().forPath(this.commonPropertyPath);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.zookeepConfiguration, new Object[] { e.getMessage() });
		}
		// A missing or empty common property node aborts startup with an Error rather than a
		// KDException.
		if ((child == null) || (child.isEmpty())) {
			throw new Error("Config " + this.configUrl + this.commonPropertyPath + " not configured.");
		}

		for (int i = 0; i < this.configAppName.length; i++) {
			String appPropertyPath = ConfigUtils.getAppPropertyPath(this.clusterName, this.configAppName[i]);
			try {
				child = client.getChildren().forPath(appPropertyPath);
			} catch (Exception e) {
				throw new KDException(e, BosErrorCode.zookeepConfiguration, new Object[] { e.getMessage() });
			}
			if ((child == null) || (child.isEmpty())) {
				throw new Error("Config " + this.configUrl + appPropertyPath + " not configured.");
			}
			this.pathLs.add(appPropertyPath);
		}
		// Order matters because it becomes the source index order in ABCConfiguration: apps A and
		// B give [A path, B path, common path], placed after the three local sources.
		this.pathLs.add(this.commonPropertyPath);

		// initVar must run first: initGlobal hands varMap to VarSystemPropertySetter and
		// VarProxyConfiguration, and the var callback reads abcConfiguration, which only
		// initGlobal assigns.
		initVar();
		initGlobal();
		_Properties p = new _Properties(System.getProperties());
		System.setProperties(p);
	}

	private void initVar() {
		Configuration varConf = _getConfigurationByPath(this.commonVarPath);
		this.varMap = new VarMap(varConf, new VarChangeListener() {
			@Override
			public void onChange(String refKey, String varName, String varValue) {
				String value = ConfigurationFactoryNew.this.abcConfiguration.getProperty(refKey);
				if (value != null) {
					VarItem varItem = ConfigurationFactoryNew.this.varMap.get(varName);
					value = varItem.transform(value);
					System.setProperty(refKey, value);
				}
			}
		});
	}

	private VarProxyConfiguration globalConfiguration = null;

	public Configuration _getGlobalConfiguration() {
		return this.globalConfiguration;
	}

	private void initGlobal() {
		AbstractConfiguration.setDefaultListDelimiter('\000');
		// List position becomes the ABCConfiguration source index, so the three local sources take
		// indexes 0 to 2 and the ZooKeeper paths follow.
		List<Configuration> configurations = new ArrayList<Configuration>();
		configurations.add(new SystemPropertiesConfiguration());
		configurations.add(new SystemEnvConfiguration());
		configurations.add(new ApplicationPropertiesConfiguration());

		this.pathLs.forEach(path -> {
			ZookeeperConfiguration c = new ZookeeperConfiguration(this.configUrl, path);
			configurations.add(c);
		});
		VarSystemPropertySetter vps = new VarSystemPropertySetter(this.varMap);
		this.abcConfiguration = new ABCConfiguration(configurations.toArray(new Configuration[configurations.size()]), vps);
		this.globalConfiguration = new VarProxyConfiguration(this.abcConfiguration, this.varMap);
	}

	/**
	 * Each call opens a new ZookeeperConfiguration; nothing is cached.
	 */
	public Configuration _getConfigurationByPath(String path) {
		ZookeeperConfiguration c = new ZookeeperConfiguration(this.configUrl, path);
		return c;
	}
}
