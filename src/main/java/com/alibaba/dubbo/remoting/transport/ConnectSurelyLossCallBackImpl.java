/*
 * Callback that removes a provider's registration node from ZooKeeper. For any other registry type
 * it does nothing, and any failure is logged rather than thrown.
 */
package com.alibaba.dubbo.remoting.transport;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;
import com.alibaba.dubbo.registry.Registry;
import com.alibaba.dubbo.registry.zookeeper.ZookeeperRegistry;

import kd.bos.dubbo.DubboBeanManager;

import java.lang.reflect.Method;

import org.apache.zookeeper.data.Stat;

/**
 * 心跳连续10次失败丢失之后的回调类，这里默认是删除服务发布地址
 *
 */
public class ConnectSurelyLossCallBackImpl implements ConnectSurelyLossCallBack {

	private URL providerUrl;
	private Registry registry;
	private static final Logger logger = LoggerFactory.getLogger(ConnectSurelyLossCallBackImpl.class);

	public ConnectSurelyLossCallBackImpl(URL url,Registry registry) {
		this.providerUrl = url;
		this.registry=registry;
	}

	public void call() {
		try {
			if (registry instanceof ZookeeperRegistry){
				ZookeeperRegistry zkregistry=(ZookeeperRegistry)registry;
				// The registry's toUrlPath is looked up with getDeclaredMethod and made accessible
				// so that its node path for the provider URL can be reused here.
				Method toUrlPath = ZookeeperRegistry.class.getDeclaredMethod("toUrlPath", URL.class);
				toUrlPath.setAccessible(true);
				String url=(String) toUrlPath.invoke(zkregistry, providerUrl);
				Stat stat=DubboBeanManager.getDubboClient().checkExists().forPath(url);
				// Deletes only if the node exists, so a missing node ends the call quietly; the
				// delete goes through the client from DubboBeanManager, not through the registry.
				if(stat!=null){
					logger.info("delete provider node becase of connect error for 10 times :"+url);
					DubboBeanManager.getDubboClient().delete().forPath(url);
				}
			}
		}
		catch (Exception ex) {
			logger.error("failed to delete provider node after connect error for 10 times :"+providerUrl, ex);
		}
	}
}
