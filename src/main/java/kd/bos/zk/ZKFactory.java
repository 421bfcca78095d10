package kd.bos.zk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * A ZooKeeper url is "host:port[,host:port...][/root/path]". One started client is kept per
 * address and handed out in a CuratorFrameworkWrapper, so no user can close it.
 */
public class ZKFactory {

	public static final Map<String, CuratorFramework> poolMap = new ConcurrentHashMap<>();

	public static CuratorFramework getZKClient(String url) {
		return poolMap.computeIfAbsent(getZkAddress(url), address -> {
			CuratorFramework client = CuratorFrameworkFactory.builder().connectString(address)
					.retryPolicy(new ExponentialBackoffRetry(1000, 3)).build();
			client.start();
			return new CuratorFrameworkWrapper(client);
		});
	}

	public static String getZkAddress(String url) {
		int i = url.indexOf('/');
		return i < 0 ? url : url.substring(0, i);
	}

	/**
	 * The path after the address, ending with "/" ("/" when there is none).
	 */
	public static String getZkRootPath(String url) {
		int i = url.indexOf('/');
		String root = i < 0 ? "/" : url.substring(i);
		return root.endsWith("/") ? root : root + "/";
	}

}
