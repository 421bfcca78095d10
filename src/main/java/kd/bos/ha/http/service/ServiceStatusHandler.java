/*
 * Read-only counterpart of the pause handler. It reports the Instance paused flag and the current
 * active counts as HTML, or an error text if building the reply throws.
 */
package kd.bos.ha.http.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.ha.manager.ServerManager;
import kd.bos.instance.Instance;
import kd.bos.monitor.httpserver.AbstractHttpHandler;

public class ServiceStatusHandler extends AbstractHttpHandler {

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		try {

			StringBuffer sb = new StringBuffer();
			sb.append(" service(dubbo,mq,jetty) have paused status: "
					+ (Instance.isPausedServiceByMonitor() ? "paused" : "active") + "<br/>")
					.append(ServerManager.getManager().getActiveStatus());
			this.writeHtml(sb.toString(), exchange);
		} catch (Exception e) {
			this.writeHtml(" get service status error: " + e.getMessage(), exchange);
		}
	}
}
