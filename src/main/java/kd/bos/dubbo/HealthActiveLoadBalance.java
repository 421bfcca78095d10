package kd.bos.dubbo;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.cluster.loadbalance.LeastActiveLoadBalance;

import java.util.ArrayList;
import java.util.List;

import kd.bos.service.MserviceStatusManger;

/**
 * "healthactive", the default balancing of DubboBeanManager: the provider with the fewest active
 * calls, as leastactive; while MserviceStatusManger says this node cannot respond, the providers on
 * this node (its host and dubbo.protocol.port) are left out whenever another provider remains.
 */
public class HealthActiveLoadBalance extends LeastActiveLoadBalance {

	public static final String NAME = "healthactive";

	@Override
	protected <T> Invoker<T> doSelect(List<Invoker<T>> invokers, URL url, Invocation invocation) {
		if (!MserviceStatusManger.canResponse()) {
			List<Invoker<T>> others = new ArrayList<>(invokers.size());
			for (Invoker<T> invoker : invokers) {
				if (!isThisNode(invoker.getUrl())) {
					others.add(invoker);
				}
			}
			if (!others.isEmpty()) {
				invokers = others;
			}
		}
		return super.doSelect(invokers, url, invocation);
	}

	private static boolean isThisNode(URL provider) {
		return NetUtils.getLocalHost().equals(provider.getHost())
				&& String.valueOf(provider.getPort()).equals(System.getProperty("dubbo.protocol.port", "20880").trim());
	}
}
