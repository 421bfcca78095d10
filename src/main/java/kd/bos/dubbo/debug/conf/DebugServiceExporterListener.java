/*
 * Dubbo listener that logs each service export and unexport to standard error. When a remote
 * provider is unexported, every debug binding to its host, protocol and port route key is removed,
 * so DebugRouter no longer sticks to it.
 */
package kd.bos.dubbo.debug.conf;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Exporter;
import com.alibaba.dubbo.rpc.ExporterListener;
import com.alibaba.dubbo.rpc.RpcException;

import kd.bos.dubbo.debug.DebugUtil;

@Activate
public class DebugServiceExporterListener implements ExporterListener {

	public final static String NAME = "kd_debug_exporter_listener";

	@Override
	public void exported(Exporter<?> exporter) throws RpcException {
		URL url = exporter.getInvoker().getUrl();
		DebugUtil.debug("exported " + (url.isLocalHost() ? "local" : "remote") + "\t" + url.toIdentityString());
	}

	@Override
	public void unexported(Exporter<?> exporter) {
		URL url = exporter.getInvoker().getUrl();
		DebugUtil.debug("unexported " + url.toIdentityString());
		if (!url.isLocalHost()) {
			DebugAttachConf.get().detachByRouteKey(DebugUtil.getRouteKey(url));
		}
	}

}
