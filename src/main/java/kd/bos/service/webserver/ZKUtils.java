/*
 * Writes and reads the text content of a ZooKeeper node through a Curator client that ZKFactory
 * supplies per connection string. Both methods reject an empty connection string or path with a
 * KDException before any client is fetched.
 */
package kd.bos.service.webserver;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;

public class ZKUtils {

	/**
	 * <h1> 设置路径与内容到持久节点下
	 * @param zkUrl
	 * @param key
	 * @param value
	 * @throws Exception
	 */
	public static void setZkData(String zkUrl, String key, String value)
			throws Exception {
		if (StringUtils.isEmpty(zkUrl) || StringUtils.isEmpty(key)) {
			throw new KDException(new ErrorCode("error", "zkUrl和key不允许为空."), new Object[0]);
		}
		CuratorFramework zkClient = ZKFactory.getZKClient(zkUrl);

		// Checks for the node first, then either creates it or overwrites it; a null value gives a
		// node with no data instead of an error.
		if (zkClient.checkExists().forPath(key) == null) {
			//节点不存在时创建持久节点（含父节点）
			zkClient.create().creatingParentContainersIfNeeded()
					.withMode(CreateMode.PERSISTENT)
					.forPath(key, value == null ? null : value.getBytes());
		} else {
			zkClient.setData().forPath(key, value == null ? null : value.getBytes());
		}

	}

	/**
	 * <h1> 获取路径下节点的内容
	 * @param zkUrl
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public static String getZkData(String zkUrl, String key) throws Exception {
		if (StringUtils.isEmpty(zkUrl) || StringUtils.isEmpty(key)) {
			throw new KDException(new ErrorCode("error", "zkUrl和key不允许为空."), null);
		}
		CuratorFramework zkClient = ZKFactory.getZKClient(zkUrl);
		byte[] bytes = zkClient.getData().forPath(key);

		// Bytes are decoded with the platform default charset, the same charset that
		// value.getBytes() uses in setZkData.
		return bytes == null ? null : new String(bytes);
	}
}
