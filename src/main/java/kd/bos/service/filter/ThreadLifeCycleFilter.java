/*
 * Provider-side filter ordered early that brackets each call with ThreadLifeCycleManager.start()
 * and end(), calling end() even when the call throws.
 */
package kd.bos.service.filter;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;

import kd.bos.thread.ThreadLifeCycleManager;

@Activate(group = "provider", order = -8000)
//靠前放
public class ThreadLifeCycleFilter implements Filter {
	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
		try {
			// Called inside the try, so end() also runs if start() itself throws.
			ThreadLifeCycleManager.start();
			return invoker.invoke(invocation);
		} finally {
			ThreadLifeCycleManager.end();
		}
	}
}
