/*
 * Resolves the cluster name that getCorrectAccount puts in its error message;
 * Instance.getClusterName() is evaluated even when dataCenterName is set.
 */
package kd.bos.dc.utils;

import kd.bos.instance.Instance;

/**
 * 集群名称工具类。
 */
public class ClusterUtil {
	public static final String KEY_DATACENTERNAME = "dataCenterName";

	/**
	 * 得到使用数据中心的集群名称，优先取系统属性dataCenterName，否则取当前实例的集群名
	 */
	public static String getClusterNameForUsingDataCenter() {
		return System.getProperty(KEY_DATACENTERNAME, Instance.getClusterName());
	}

}
