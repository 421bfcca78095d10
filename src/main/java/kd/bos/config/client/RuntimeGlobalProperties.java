package kd.bos.config.client;

import kd.bos.config.client.impl.RuntimeGlobalPropertiesImpl;

/**
 * Cluster-wide properties changed at run time, kept in ZooKeeper under
 * <root><cluster>/runtime/globalproperties. The store is created on first use.
 */
public abstract class RuntimeGlobalProperties {

	private static class Holder {
		static final RuntimeGlobalProperties instance = new RuntimeGlobalPropertiesImpl();
	}

	public static String get(String key) {
		return Holder.instance._get(key);
	}

	public abstract String _get(String key);

	public abstract void _put(String key, String value);

}
