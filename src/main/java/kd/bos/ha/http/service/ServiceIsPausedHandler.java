package kd.bos.ha.http.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.instance.Instance;
import kd.bos.monitor.httpserver.AbstractHttpHandler;

/**
 * Answers "true" while the node's service is paused by the monitor, else "false" (read by the
 * monitor's node list).
 */
public class ServiceIsPausedHandler extends AbstractHttpHandler {

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		this.writeHtml(String.valueOf(Instance.isPausedServiceByMonitor()), exchange);
	}
}
