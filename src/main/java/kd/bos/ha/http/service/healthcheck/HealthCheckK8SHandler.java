/*
 * Answers Kubernetes probes from the monitor pause flag and the canResponse health check. While
 * the node is paused, a liveness probe gets a normal reply and any other probe gets 421. While it
 * is not paused, a failed canResponse gives 421 and a passing one a normal reply.
 */
package kd.bos.ha.http.service.healthcheck;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.instance.Instance;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.ExchangeUtils;

public class HealthCheckK8SHandler extends AbstractHttpHandler {

	final static String LIVENESS_STR = "liveness";
	final static String READINESS_STR = "readiness";

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {

		Map<String, String> m = ExchangeUtils.parseParameters(exchange);
		String checktype = m.get("checktype");
		// Evaluated before the pause check on every request, and it defaults to true when the
		// reflective lookup in HealthCheckUtils did not succeed.
		boolean canResponse = HealthCheckUtils.canResponse();
		if (Instance.isPausedServiceByMonitor()) {
			if (LIVENESS_STR.equals(checktype)) {
				// 存活检查仍通过，pod不会被重启
				writeHtml("service is Paused by monitor,but pod not need to restart:", exchange);
			} else {
				// 主动暂停
				write421Html("ERROR:service is Paused", exchange);
			}
		} else if (!canResponse) {
			// 健康检查没过
			write421Html("ERROR:service is ", exchange);
		} else {
			// 整个服务都挺好的
			writeHtml("canResponse:" + String.valueOf(canResponse), exchange);
		}
	}

	/**
	 * Sends an HTML body with status 421 and closes the exchange itself.
	 */
	private void write421Html(String str, HttpExchange exchange) throws IOException {
		byte[] bytes = str.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		// The content length is the UTF-8 byte count, not the character count.
		exchange.sendResponseHeaders(421, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();

	}
}
