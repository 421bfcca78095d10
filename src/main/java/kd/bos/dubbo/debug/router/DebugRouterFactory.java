/*
 * Dubbo extension that creates a new DebugRouter, with its own round-robin counter, on each
 * getRouter call.
 */
package kd.bos.dubbo.debug.router;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.cluster.Router;
import com.alibaba.dubbo.rpc.cluster.RouterFactory;

@Activate
public class DebugRouterFactory implements RouterFactory {

	public final static String NAME = "kd_debug_router";

	@Override
	public Router getRouter(URL url) {
		return new DebugRouter(url);
	}

}
