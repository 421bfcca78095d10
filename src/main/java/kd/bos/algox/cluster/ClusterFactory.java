/*
 * Holds one ClusterFactory, created once at class load by reflectively instantiating the Flink
 * implementation by its class name.
 */
package kd.bos.algox.cluster;

import kd.bos.algo.AlgoException;

public abstract class ClusterFactory {

	/**
	 * A failure here surfaces as ExceptionInInitializerError and leaves the class unusable.
	 */
	private static ClusterFactory factory = createFactory();

	/**
	 * Get a ClusterClient instance.
	 * 
	 * @return ClusterClient
	 */
	public abstract ClusterClient getClusterClient();

	public static ClusterFactory getFactory() {
		return factory;
	}

	private static ClusterFactory createFactory() {
		try {
			Class<?> clz = Class.forName("kd.bos.algox.flink.cluster.FlinkClusterFactory");
			return (ClusterFactory) clz.newInstance();
		} catch (Throwable t) {
			throw new AlgoException("Can't initialize algox ClusterFactory.", t);
		}
	}
}
