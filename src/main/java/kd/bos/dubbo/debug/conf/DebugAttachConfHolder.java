/*
 * Holds the active binding store, the cluster cache implementation until set replaces it.
 */
package kd.bos.dubbo.debug.conf;

class DebugAttachConfHolder {

	private static DebugAttachConf conf = new ClusterDebugAttachConf();

	static void set(DebugAttachConf c) {
		conf = c;
	}

	static DebugAttachConf get() {
		return conf;
	}

}
