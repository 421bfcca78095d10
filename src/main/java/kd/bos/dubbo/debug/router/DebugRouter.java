/*
 * Dubbo router that, for consumer calls in a debug session, narrows the provider list to one
 * provider so calls of one debug id keep reaching the same node. Under a distributed lock per
 * debug id it looks up the bound route key, and when no listed provider matches it picks one round
 * robin and records that binding. Non-consumer URLs and calls outside debug mode get the list
 * unchanged.
 */
package kd.bos.dubbo.debug.router;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.cluster.Router;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dlock.DLock;
import kd.bos.dubbo.debug.DebugUtil;
import kd.bos.dubbo.debug.conf.DebugAttachConf;

public class DebugRouter implements Router {

	private final AtomicInteger roundrobin = new AtomicInteger();
	private final URL url;

	public DebugRouter(URL url) {
		this.url = url;
	}

	@Override
	public int compareTo(Router o) {
		return 0;
	}

	@Override
	public URL getUrl() {
		return url;
	}

	@Override
	public <T> List<Invoker<T>> route(List<Invoker<T>> invokers, URL url, Invocation invocation) throws RpcException {
		if (!"consumer".equals(url.getProtocol())) {
			return invokers;
		}
		if (!DebugUtil.isDebugMode()) { // 非调试Mode: 正常轮询远程调用
			return invokers;
		}
		String debugId = DebugUtil.getDebugId();
		String lockKey = "debug_route_" + debugId;
		List<Invoker<T>> ret = new ArrayList<>(1);
		Invoker<T> stickyInvoker = null;
		boolean useSticky = true;
		DebugAttachConf conf = DebugAttachConf.get();
		long timeout = 600_000;
		// The lock keeps concurrent calls of one debug id from each binding a different provider;
		// waiting over ten minutes throws.
		try (DLock lock = DLock.create(lockKey).fastMode()) {
			if (!lock.tryLock(timeout)) {
				throw new IllegalStateException("调试获取锁" + lockKey + "超时(" + timeout + "ms): " + url);
			}
			String stickRouteKey = conf.getRouteKey(debugId);
			if (stickRouteKey != null) {
				for (Invoker<T> invoker : invokers) {
					if (stickRouteKey.equals(DebugUtil.getRouteKey(invoker.getUrl()))) {
						stickyInvoker = invoker;
						break;
					}
				}
			}
			if (stickyInvoker == null) {
				{
					boolean cmdThread = DebugUtil.isCMDThread();
					if (cmdThread) {
						Object[] args = invocation.getArguments();
						// On a command thread a missing binding means the attached node is gone,
						// so only DebugService start and keepAlive may bind a new one; other
						// DebugService commands fail.
						if (args.length >= 3 && "kd.bos.service.ServiceFactory".equals(args[0])
								&& "DebugService".equals(args[1]) && !("start".equals(args[2]))
								&& !("keepAlive".equals(args[2]))) {
							throw new IllegalStateException("调试服务节点已断连。");
						}
					}
				}
				useSticky = false;
				stickyInvoker = invokers.get(roundrobin.getAndIncrement() % invokers.size());
				conf.attach(debugId, DebugUtil.getRouteKey(stickyInvoker.getUrl()));
			}
		}
		ret.add(stickyInvoker);
		DebugUtil.debug("useSticky=" + useSticky + "\tdebugId=" + debugId + "\t" + stickyInvoker.getUrl().toIdentityString());
		return ret;
	}

}
