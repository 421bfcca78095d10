/*
 * Builds the configuration-store node paths used for a cluster's common variables, common
 * properties and per-app properties and services. Each path starts with a root path that is
 * resolved once, when the class loads, by passing the configUrl property to
 * ZKFactory.getZkRootPath.
 */
package kd.bos.config.client.util;

import kd.bos.util.SystemProperties;
import kd.bos.zk.ZKFactory;

public class ConfigUtils {
	
	public static final String CLUSTER_NAME_KEY= "clusterName";
	public static final String APP_NAME_KEY= "appName";
	public static final String CONFIG_URL_KEY= "configUrl";
	public static final String CONFIG_ROOTPATH_KEY= "configRootPath";
	public static final String NODE_NAME_KEY= "nodeName";
	public static final String NODE_CONFIG_PATH_KEY= "nodeConfigPath";
	public static final String CONFIGSERVER_URL_KEY= "configServerUrl";
	
	/**
	 * This is set during class initialization, so configUrl must be available before any method
	 * here is first called. The cluster name is appended with no separator, so any separator has
	 * to come from this root value.
	 */
	private static final String configRootPath = initRootPath();
	
	private static String initRootPath() {
		String configUrl = SystemProperties.getWithEnv(CONFIG_URL_KEY);
	    return ZKFactory.getZkRootPath(configUrl);
	}
  
	public static String getCommonVarPath(String clusterName){
		return configRootPath+clusterName+"/config/common/var";
	}
	
	public static String getCommonPropertyPath(String clusterName){
		return configRootPath+clusterName+"/config/common/prop";
	}
	
	public static String getAppPropertyPath(String clusterName,String configAppName){
		return configRootPath+clusterName+"/config/"+configAppName+"/prop";
	}
	
	public static String getAppServicePath(String clusterName,String configAppName){
		return configRootPath+clusterName+"/config/"+configAppName+"/service";
	}
	
}
