/*
 * Holds process-wide Dubbo state: a Curator client opened at class load, consumer ReferenceConfigs
 * keyed by interface, by "interface:appId" and by id, local implementations keyed by interface or
 * "interface-appId", and every exported ServiceConfig. start runs _start, which rebuilds the
 * shared application, registry, protocol, provider and consumer configs. It then parses each
 * configured key once through registerConfig, which routes services to initServiceConfig (export
 * plus local map) and references to initReferenceConfig. registerConfig reads the shared configs,
 * so _start must run before it. A timer started by start watches an ephemeral ZooKeeper node and,
 * when it disappears, unexports everything and runs _start again.
 */
package kd.bos.dubbo;

import com.alibaba.dubbo.common.utils.ConcurrentHashSet;
import com.alibaba.dubbo.config.AbstractConfig;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ConsumerConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ProviderConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.config.client.Configuration;
import kd.bos.config.client.ConfigurationFactory;
import kd.bos.config.client.util.ConfigUtils;
import kd.bos.dubbo.config.AppUtils;
import kd.bos.dubbo.config.KDReferenceConfig;
import kd.bos.dubbo.config.KDRegistryConfig;
import kd.bos.dubbo.config.KDServiceBean;
import kd.bos.dubbo.configparser.ConfigParser;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metric.MetricSystem;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryNTimes;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;

public class DubboBeanManager {

	public static final String OLD_CONFIGURATION_PATH_KEY = "mservice.config.path";
	private static final Log log = LogFactory.getLog(DubboBeanManager.class);
	/**
	 * Only configs with a non-null id are stored here; a later config with the same id replaces
	 * the earlier one.
	 */
	private static ConcurrentHashMap<String, ReferenceConfig> id2referenceConfigMap = new ConcurrentHashMap<>();
	/**
	 * Holds base configs under the plain interface name and per-app copies under
	 * "interface:appId".
	 */
	private static ConcurrentHashMap<String, ReferenceConfig> referenceConfigMap = new ConcurrentHashMap<>();
	/**
	 * Keys are the plain interface name or "interface-appId", with a hyphen, unlike the colon used
	 * in referenceConfigMap.
	 */
	private static ConcurrentHashMap<String, Object> localServiceInstanceMap = new ConcurrentHashMap<>();
	/**
	 * Every exported ServiceConfig, so that reExprot can unexport them all.
	 */
	private static Set<ServiceConfig> serviceSet = new ConcurrentHashSet<>();
	/**
	 * Ensures one change listener per configuration path, even when _start runs again.
	 */
	private static Set<String> listenedPaths = new ConcurrentHashSet<>();
	/**
	 * Unique per process because of the random UUID; it names the ephemeral child under
	 * dubboIdentifyPath.
	 */
	private static String identifyPath = "/" + System.getProperty("appName") + "_" + UUID.randomUUID().toString();
	/**
	 * Stays null until createRegistryConfig runs; the monitor skips its check while it is null.
	 */
	private static String dubboIdentifyPath;
	private static CuratorFramework client;
	private static AtomicInteger reExportCount = new AtomicInteger(0);
	public static long startTimesnap;
	private static boolean isStarting;

	static {
		// getZkUrl throws an Error when no address is configured, which fails class
		// initialization, so every later use of this class fails as well.
		String url = getZkUrl();
		// Retries 3 times, 1 s apart, with a 5 s connection timeout and a 60 s session timeout.
		CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder().connectString(ZKFactory.getZkAddress(url))
				.retryPolicy(new RetryNTimes(3, 1000)).connectionTimeoutMs(5000).sessionTimeoutMs(60000);
		client = builder.build();
		client.start();
		// Reports the configured thread count (default 200), not the number of live threads.
		MetricSystem.registerGauge("kd.metrics.dubbo.maxThreads", () -> {
			return Integer.getInteger("dubbo.protocol.threads", 200);
		});

		MetricSystem.registerGauge("kd.metrics.zookeeper.connections", () -> {
			return ZKFactory.poolMap.size();
		});
		startTimesnap = -1;
		isStarting = false;
	}

	public static CuratorFramework getDubboClient() {
		return client;
	}

	public static void initConfig(AbstractConfig config) {
		if (config instanceof KDServiceBean) {
			initServiceConfig((KDServiceBean) config);
		} else if (config instanceof ReferenceConfig) {
			initReferenceConfig((ReferenceConfig) config);
		}
	}

	public static void initReferenceConfig(ReferenceConfig config) {
		// A later config for the same interface replaces the earlier one without destroying it.
		referenceConfigMap.put(config.getInterface(), config);
		String id = config.getId();
		if (id != null) {
			ReferenceConfig config1 = id2referenceConfigMap.put(id, config);
		}
	}

	public static ReferenceConfig getReferenceConfigById(String id) {
		return id2referenceConfigMap.get(id);
	}

	public static ReferenceConfig getReferenceConfig(String interfaze) {
		// Treats a throw or a null from get() as a broken connection; the replacement copy keeps
		// the id, is registered under the same keys, and the old config is destroyed.
		ReferenceConfig config = referenceConfigMap.get(interfaze);
		if (config == null) {
			return null;
		}
		//check if dubbo network broken
		Object bean = null;
		try {
			bean = config.get();
		} catch (Throwable e) {
		}
		if (bean == null) {
			ReferenceConfig old = config;
			config = copyReferenceConfig(config);
			config.setId(old.getId());
			initReferenceConfig(config);
			old.destroy();
		}
		return config;
	}

	/**
	 * Reuses the cached per-app config only while get() succeeds; otherwise copies the base config
	 * with group set to appId. For example, interfaze "a.B" and appId "fi" give key "a.B:fi" and
	 * group "fi". Returns null when no base config exists for the interface.
	 */
	public static ReferenceConfig getReferenceConfig(String interfaze, String appId) {
		String key = interfaze + ":" + appId;
		ReferenceConfig config = referenceConfigMap.get(key);
		if (config != null) {
			//check if dubbo network broken
			Object bean = null;
			try {
				bean = config.get();
			} catch (Throwable e) {
			}
			if (bean != null) {
				return config;
			}
		}

		config = referenceConfigMap.get(interfaze);
		if (config == null) {
			return null;
		}
		//copy ReferenceConfig,change group
		ReferenceConfig copy = copyReferenceConfig(config);
		String group = createGroupByAppId(appId);
		copy.setGroup(group);
		// Any config previously stored under the key is destroyed.
		ReferenceConfig old = referenceConfigMap.put(key, copy);
		if (old != null) {
			old.destroy();
		}
		return copy;
	}

	/**
	 * Only application, consumer, registry, interface, timeout, async, url and scope carry over.
	 * Id, group and any other settings do not.
	 */
	private static ReferenceConfig copyReferenceConfig(ReferenceConfig config) {
		// The copy is always a KDReferenceConfig, whatever the source type.
		ReferenceConfig copy = new KDReferenceConfig<>();
		copy.setApplication(config.getApplication());
		copy.setConsumer(config.getConsumer());
		copy.setRegistry(config.getRegistry());
		copy.setInterface(config.getInterface());
		copy.setTimeout(config.getTimeout());
		copy.setAsync(config.isAsync());
		copy.setUrl(config.getUrl());

		copy.setScope(config.getScope());
		return copy;
	}

	public static <T> T getLocalServiceInstance(Class<T> clazz) {
		return (T) localServiceInstanceMap.get(clazz.getName());
	}

	public static <T> T getLocalServiceInstance(Class<T> clazz, String appId) {
		return getLocalServiceInstance(clazz.getName(), appId);
	}

	public static <T> T getLocalServiceInstance(String interfaze) {
		return (T) localServiceInstanceMap.get(interfaze);
	}

	/**
	 * Matches the key written by the three-argument putLocalServiceInstance.
	 */
	public static <T> T getLocalServiceInstance(String interfaze, String appId) {
		return (T) localServiceInstanceMap.get(interfaze + "-" + appId);
	}

	private static void putLocalServiceInstance(String interfaze, String appId, Object bean) {
		localServiceInstanceMap.put(interfaze + "-" + appId, bean);
	}

	private static void putLocalServiceInstance(String interfaze, Object bean) {
		localServiceInstanceMap.put(interfaze, bean);
	}

	/**
	 * The persistent parent is created with any missing parents. Failures, such as the ephemeral
	 * node already existing, are only logged.
	 */
	private static void createIdentifyPath() {
		try {
			Stat exists = client.checkExists().forPath(dubboIdentifyPath);
			if (exists == null) {
				client.create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT).forPath(dubboIdentifyPath);
			}
			// The ephemeral node vanishes when the Curator session ends, which the monitor in
			// _startDubboMonitor detects.
			client.create().withMode(CreateMode.EPHEMERAL).forPath(dubboIdentifyPath + identifyPath);
		} catch (Exception e) {
			log.error("DubboBeanManager createIdentifyPath error:", e);
		}
	}

	/**
	 * Unexports and forgets every service, then _start recreates the shared configs and the
	 * identify node and registers every key again. This re-exports the services and replaces the
	 * reference configs; the counter is used only in the log line.
	 */
	public static void reExprot() {
		log.warn(" lost provider,dubbo reexport " + reExportCount.addAndGet(1));
		serviceSet.forEach(service -> service.unexport());
		serviceSet.clear();
		_start();
	}

	public static void initServiceConfig(KDServiceBean config) {
		// Copies the protocol port into SERVICE_PORT whenever it is set.
		String value = System.getProperty("dubbo.protocol.port");
		if (value != null) {
			System.setProperty("SERVICE_PORT", value);
		}
		
		String[] appIds = config.getAppIds();
		// True only when there is exactly one appId and that app is deployed alone.
		boolean isCurrentDeployAlone = (appIds != null && appIds.length == 1 && AppUtils.isDeployAloneApp(appIds[0]));
		// In the per-app branch, one ServiceConfig per appId is exported with group equal to the
		// appId. The same ref is then recorded locally for the exported appIds plus every deployed
		// appId. Example: appIds {"fi"} and deployed {"fi","gl"} export group "fi" and store keys
		// "X-fi" and "X-gl".
		if ((Instance.isAppSplit() && appIds != null) || isCurrentDeployAlone) {
			HashSet<String> set = new HashSet<>();
			for (String appId : appIds) {
				ServiceConfig service = new ServiceConfig();
				service.setApplication(config.getApplication());
				service.setProvider(config.getProvider());
				service.setRegistry(config.getRegistry());
				service.setProtocol(config.getProtocol());
				service.setInterface(config.getInterface());
				service.setRef(config.getRef());
				service.setTimeout(config.getTimeout());
				String group = createGroupByAppId(appId);
				service.setGroup(group);
				service.export();
				serviceSet.add(service);
				set.add(appId);
			}
			String[] deployedAppIds = Instance.getDeployedAppIds();
			if (deployedAppIds != null) {
				for (String appId : deployedAppIds) {
					set.add(appId);
				}
			}
			for (String appId : set) {
				putLocalServiceInstance(config.getInterface(), appId, config.getRef());
			}
		} else {
			// Without app splitting, the bean is exported as configured and stored under the plain
			// interface name.
			config.export();
			serviceSet.add(config);
			//add for local call. same entry is not a remote call
			putLocalServiceInstance(config.getInterface(), config.getRef());
		}
	}

	/**
	 * Providers and consumers both derive their group here, so their groups match.
	 */
	private static String createGroupByAppId(String appId) {
		return appId;
	}

	/**
	 * The start time and starting flag are set before _start, so they are visible while configs
	 * register.
	 */
	public static void start(long start) {
		startTimesnap = start;
		isStarting = true;
		_start();
		_startDubboMonitor();
	}

	private static void _startDubboMonitor() {
		try {
			// Timer(String) runs on a non-daemon thread; the first check comes after 10 s, then
			// every 3 s.
			Timer timer = new Timer("DubboRegisterMonitor");
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					try {
						// Checks only when re-export is enabled with the literal "true" and the
						// registry path is known.
						if ("true".equals(System.getProperty("dubbo.provider.reexport.enable"))
								&& dubboIdentifyPath != null) {
							Stat exists = client.checkExists().forPath(dubboIdentifyPath + identifyPath);
							if (exists == null) {
								log.info(dubboIdentifyPath + identifyPath
										+ " dubbo registry zookeeper has lost EPHEMERAL Node,will re export providers");
								reExprot();
							}
						}
					} catch (Exception e) {
						log.error("dubbo.registry.address:" + System.getProperty("dubbo.registry.address"), e);
					}
				}

			}, 10 * 1000, 3 * 1000);
		} catch (Exception e1) {
		}
	}

	private static RegistryConfig registryConfig;
	private static ApplicationConfig applicationConfig;
	private static ProtocolConfig protocolConfig;
	private static ProviderConfig providerConfig;
	private static ConsumerConfig consumerConfig;

	/**
	 * Each call replaces the shared static configs; configs registered earlier keep the objects
	 * they were given. App names come from Instance unless dubbo.service.configAppName supplies a
	 * comma-separated list. hasRegister lasts one call, so a key defined by several apps registers
	 * only from the first. Example: apps "a,b" both defining key k register only a's k.
	 */
	public static void _start() {
		Configuration global = ConfigurationFactory.getGlobalConfiguration();
		registryConfig = createRegistryConfig(global);
		applicationConfig = createApplicationConfig(global);
		protocolConfig = createProtocolConfig(global);
		providerConfig = createProviderConfig(global);
		consumerConfig = createConsumerConfig(global);
		applicationConfig.setRegistry(registryConfig);
		providerConfig.setProtocol(protocolConfig);
		providerConfig.setApplication(applicationConfig);
		providerConfig.setRegistry(registryConfig);
		consumerConfig.setApplication(applicationConfig);
		consumerConfig.setRegistry(registryConfig);

		String[] configNames = Instance.getConfigAppName();
		String configDubboAppService = System.getProperty("dubbo.service.configAppName", "");
		if (configDubboAppService.length() > 0) {
			configNames = configDubboAppService.split(",");
		}
		Set<String> hasRegister = new HashSet<>();
		for (int i = 0; i < configNames.length; i++) {
			String path = ConfigUtils.getAppServicePath(Instance.getClusterName(), configNames[i]);
			Configuration configuration = ConfigurationFactory.getConfigurationByPath(path);
			// add returns false for a path that is already listened to, so repeated _start calls
			// do not stack listeners.
			if (listenedPaths.add(path)) {
				configuration.addConfigurationChangeListener(new ConfigurationChangeListener() {
					@Override
					public void onChange(Object key, Object value) {
						mserviceConfigChanged(key, value);
					}
				});
			}
			Iterator<String> iter = configuration.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				String text = configuration.getProperty(key);
				if (hasRegister.add(key)) {
					registerConfig(key, text);
				}
			}
		}
	}

	/**
	 * A null parse result registers nothing. Services receive the provider-side shared configs and
	 * are exported; references receive the consumer-side configs.
	 */
	public static void registerConfig(String key, String text) {
		AbstractConfig[] configs = ConfigParser.getInstance().parse(key, text);
		if (configs != null) {
			for (AbstractConfig config : configs) {
				if (config instanceof KDServiceBean) {
					KDServiceBean serviceConfig = (KDServiceBean) config;
					serviceConfig.setApplication(applicationConfig);
					serviceConfig.setProvider(providerConfig);
					serviceConfig.setRegistry(registryConfig);
					serviceConfig.setProtocol(protocolConfig);
					initServiceConfig((KDServiceBean) config);
				} else if (config instanceof ReferenceConfig) {
					ReferenceConfig referenceConfig = (ReferenceConfig) config;
					referenceConfig.setApplication(applicationConfig);
					referenceConfig.setConsumer(consumerConfig);
					referenceConfig.setRegistry(registryConfig);
					// When local lookup is disabled, scope "remote" makes the reference call over
					// the network even if this JVM exports the service.
					if (DubboServiceLookup.canLookupLocal() == false) {
						((ReferenceConfig) config).setScope("remote");
					}
					initReferenceConfig((ReferenceConfig) config);
				}
			}
		}
	}

	/**
	 * Defaults: a 1000 ms timeout, 0 retries and healthactive balancing. The activelimit filter is
	 * added for leastactive and healthactive. Non-numeric values throw NumberFormatException out
	 * of _start.
	 */
	private static ConsumerConfig createConsumerConfig(Configuration config) {
		ConsumerConfig consumer = new ConsumerConfig();
		String timeout = System.getProperty("dubbo.consumer.timeout", "1000");
		consumer.setTimeout(Integer.parseInt(timeout));
		String retries = System.getProperty("dubbo.consumer.retries", "0");
		consumer.setRetries(Integer.parseInt(retries));
		String loadbalance = System.getProperty("dubbo.consumer.loadbalance", "healthactive");
		consumer.setLoadbalance(loadbalance);
		if ("leastactive".equals(loadbalance) || "healthactive".equals(loadbalance)) {
			consumer.setFilter("activelimit");
		}
		return consumer;
	}

	private static ProviderConfig createProviderConfig(Configuration config) {
		ProviderConfig provider = new ProviderConfig();
		String timeout = System.getProperty("dubbo.provider.timeout", "1000");
		provider.setTimeout(Integer.parseInt(timeout));
		String retries = System.getProperty("dubbo.provider.retries", "0");
		provider.setRetries(Integer.parseInt(retries));
		String loadbalance = System.getProperty("dubbo.provider.loadbalance", "healthactive");
		provider.setLoadbalance(loadbalance);

		String dispatcher = System.getProperty("dubbo.protocol.dispatcher");
		if (dispatcher != null) {
			provider.setDispatcher(dispatcher);
		}
		String threadpool = System.getProperty("dubbo.protocol.threadpool");
		if (threadpool != null) {
			provider.setThreadpool(threadpool.trim());
		}
		String threads = System.getProperty("dubbo.protocol.threads");
		if (threads != null) {
			provider.setThreads(Integer.parseInt(threads.trim()));
		}
		return provider;
	}

	private static ApplicationConfig createApplicationConfig(Configuration config) {
		String name = System.getProperty("dubbo.application.name", "ierp");
		ApplicationConfig ac = new ApplicationConfig(name);
		return ac;
	}

	/**
	 * Defaults: protocol dubbo, dispatcher all, a cached threadpool, 200 threads, port 20880, and
	 * a payload of 52428800 bytes (50 × 1024 × 1024).
	 */
	private static ProtocolConfig createProtocolConfig(Configuration config) {
		ProtocolConfig protocol = new ProtocolConfig();
		String name = System.getProperty("dubbo.protocol.name", "dubbo");
		protocol.setName(name);
		String dispatcher = System.getProperty("dubbo.protocol.dispatcher", "all");
		protocol.setDispatcher(dispatcher);
		String threadpool = System.getProperty("dubbo.protocol.threadpool", "cached");
		protocol.setThreadpool(threadpool);
		String threads = System.getProperty("dubbo.protocol.threads", "200");
		protocol.setThreads(Integer.parseInt(threads.trim()));
		String port = System.getProperty("dubbo.protocol.port", "20880").trim();
		protocol.setPort(Integer.parseInt(port));
		String payload = System.getProperty("dubbo.protocol.payload", "52428800");
		protocol.setPayload(Integer.parseInt(payload.trim()));
		return protocol;
	}

	private static String getZkUrl() {
		// Prefers dubbo.registry.address and falls back to configUrl; a missing or blank value
		// raises an Error.
		String address = System.getProperty("dubbo.registry.address");
		if (address == null) {
			address = System.getProperty("configUrl");
		}
		if (address == null || address.trim().length() == 0) {
			throw new Error(String.format("Dubbo starting failed, %s is not configured.", "dubbo.registry.address"));
		}
		return address;
	}

	//when registry down, try revocery
	private static RegistryConfig createRegistryConfig(Configuration config) {

		// Besides building the config, this sets dubboIdentifyPath and creates the identify node,
		// so every _start recreates it.
		KDRegistryConfig registry = new KDRegistryConfig();

		String protocol = System.getProperty("dubbo.registry.protocol", "zookeeper");
		String address = getZkUrl();
		registry.setAddress(ZKFactory.getZkAddress(address));
		registry.setProtocol(protocol);
		// Dubbo's default ZooKeeper client (zkclient) is not on the class path: Curator, as above
		registry.setClient(System.getProperty("dubbo.registry.client", "curator"));
		// Only the literal "false" turns off registration.
		if ("false".equals(System.getProperty("dubbo.registry.register"))) {
			registry.setRegister(false);
		}
		//不能注册为 "/"
		String dubboRPath = ZKFactory.getZkRootPath(address);

		String split = System.getProperty("dubbo.registry.clusterSplit");
		// Because && binds tighter than ||, the plain "dubbo" root is used when clusterSplit is
		// set to anything other than "true", or when there is no cluster name. Otherwise the root
		// is dubboRPath + "kdubbo/" + cluster; for example, cluster "c1" gives dubboRPath +
		// "kdubbo/c1".
		if (split != null && ("true".equals(split) == false) || (Instance.getClusterName() == null)) {
			registry.setRoot(dubboRPath + "dubbo");
		} else {
			registry.setRoot(dubboRPath + "kdubbo/" + Instance.getClusterName());
		}

		// The identify node lives at root + "/livingNodes" + identifyPath.
		dubboIdentifyPath = registry.getRoot() + "/livingNodes";
		createIdentifyPath();
		return registry;
	}

	protected static void mserviceConfigChanged(Object key, Object value) {
		//all register
	}

	public static void endStart() {
		// isStarting reads true only between start and this call.
		isStarting = false;

	}

	public static boolean isStarting() {
		return isStarting;
	}
}
