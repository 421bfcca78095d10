package kd.bos.instance;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import kd.bos.util.NetAddressUtils;
import kd.bos.util.SystemProperties;

/**
 * Who this process is: cluster, app and instance, the app ids it serves and how it is deployed.
 * Read before any configuration is loaded, so every value comes from a JVM property or, failing
 * that, the environment variable of the same name.
 */
public class Instance {

	public static final String CLUSTER_NAME_KEY = "clusterName";
	public static final String APP_NAME_KEY = "appName";
	public static final String CONFIG_APP_NAME_KEY = "configAppName";
	public static final String INSTANCE_ID_KEY = "instanceId";
	public static final String APP_IDS_KEY = "appIds";
	public static final String DEPLOYED_APP_IDS_KEY = "deployedAppIds";
	public static final String LIGHT_WEIGHT_DEPLOY_KEY = "lightWeightDeploy";
	public static final String WEB_MSERVICE_IN_ONE_KEY = "isWebMserviceInOne";

	/**
	 * Set by the monitor's pause/resume service (by reflection); paused nodes refuse new work.
	 */
	private static volatile boolean isPausedServiceByMonitor = false;

	private static volatile String instanceId;

	public static String getClusterName() {
		return SystemProperties.getWithEnv(CLUSTER_NAME_KEY);
	}

	public static String getAppName() {
		return SystemProperties.getWithEnv(APP_NAME_KEY);
	}

	/**
	 * The comma-separated configAppName, else the app name alone.
	 */
	public static String[] getConfigAppName() {
		String[] names = parseAppIds(SystemProperties.getWithEnv(CONFIG_APP_NAME_KEY));
		if (names != null) {
			return names;
		}
		String appName = getAppName();
		return appName == null ? new String[0] : new String[] { appName };
	}

	/**
	 * The configured instanceId, else the local address and process id.
	 */
	public static String getInstanceId() {
		if (instanceId == null) {
			String id = SystemProperties.getWithEnv(INSTANCE_ID_KEY);
			if (id == null) {
				String pid = ManagementFactory.getRuntimeMXBean().getName();
				int at = pid.indexOf('@');
				id = NetAddressUtils.getLocalIpAddress() + "-" + (at > 0 ? pid.substring(0, at) : pid);
			}
			instanceId = id;
		}
		return instanceId;
	}

	/**
	 * The app ids this instance serves; null when not restricted.
	 */
	public static String[] getAppIds() {
		return parseAppIds(SystemProperties.getWithEnv(APP_IDS_KEY));
	}

	/**
	 * App ids deployed alone on this instance; null when none.
	 */
	public static String[] getDeployedAppIds() {
		return parseAppIds(SystemProperties.getWithEnv(DEPLOYED_APP_IDS_KEY));
	}

	/**
	 * Comma-separated ids, trimmed, empty ones dropped; null for null or no ids.
	 */
	public static String[] parseAppIds(String str) {
		if (str == null) {
			return null;
		}
		List<String> ids = new ArrayList<>();
		for (String id : str.split(",")) {
			id = id.trim();
			if (id.length() > 0) {
				ids.add(id);
			}
		}
		return ids.isEmpty() ? null : ids.toArray(new String[ids.size()]);
	}

	/**
	 * Apps are split when this instance serves only the listed app ids.
	 */
	public static boolean isAppSplit() {
		return getAppIds() != null;
	}

	public static boolean isLightWeightDeploy() {
		return Boolean.parseBoolean(SystemProperties.getWithEnv(LIGHT_WEIGHT_DEPLOY_KEY));
	}

	/**
	 * One process serving both the web and the micro-service side.
	 */
	public static boolean isWebMserviceInOne() {
		return Boolean.parseBoolean(SystemProperties.getWithEnv(WEB_MSERVICE_IN_ONE_KEY));
	}

	public static boolean isPausedServiceByMonitor() {
		return isPausedServiceByMonitor;
	}
}
