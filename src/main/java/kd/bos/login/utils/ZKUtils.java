/*
 * Writes, reads and deletes ZooKeeper nodes through a Curator client that ZKFactory supplies for a
 * connection string. Each method throws KDException on an empty zkUrl or key before contacting
 * ZooKeeper, and lets Curator exceptions pass to the caller.
 */
package kd.bos.login.utils;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;

public class ZKUtils {

	/**
	 * 设置 ZK某个key的值信息。
	 * 
	 * @param zkUrl
	 * @param key
	 * @param value
	 * @throws Exception
	 */
	public static void setZkData(String zkUrl, String key, String value) throws Exception {
		if (StringUtils.isEmpty(zkUrl) || StringUtils.isEmpty(key)) {
			throw new KDException(new ErrorCode("error", "zkUrl和key不允许为空."), new Object[0]);
		}

		CuratorFramework zkClient = ZKFactory.getZKClient(zkUrl);

		// Creates a missing node as persistent, along with any missing parents; an existing node
		// only has its data replaced. The value is encoded with the platform default charset.
		if (zkClient.checkExists().forPath(key) == null) {
			zkClient.create().creatingParentContainersIfNeeded().withMode(CreateMode.PERSISTENT).forPath(key,
					value == null ? null : value.getBytes());
		} else {
			zkClient.setData().forPath(key, value == null ? null : value.getBytes());
		}
	}

	/***
	 * 获取key的值信息。
	 * 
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

		// Curator throws if the node does not exist; the bytes are decoded with the default
		// charset, matching setZkData.
		byte[] bytes = zkClient.getData().forPath(key);
		return bytes == null ? null : new String(bytes);
	}

	// 删除key
	public static void deleteZkKey(String zkUrl, String key) throws Exception {
		if (StringUtils.isEmpty(zkUrl) || StringUtils.isEmpty(key)) {
			throw new KDException(new ErrorCode("error", "zkUrl和key不允许为空."), null);
		}

		CuratorFramework zkClient = ZKFactory.getZKClient(zkUrl);

		// Deletes the node together with all of its children.
		zkClient.delete().deletingChildrenIfNeeded().forPath(key);
	}

}
