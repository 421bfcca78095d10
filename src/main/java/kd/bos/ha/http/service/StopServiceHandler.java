/*
 * Sends a reply first and then stops the node through ServerManager. The timeout parameter gives
 * the most milliseconds to wait for active requests to finish.
 */
package kd.bos.ha.http.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.ha.manager.ServerManager;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.ExchangeUtils;
import kd.bos.util.StringUtils;

public class StopServiceHandler extends AbstractHttpHandler {
	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> params = ExchangeUtils.parseParameters(exchange);
			// A missing or non-numeric timeout keeps 30000, so "timeout=abc" gives 30000 and
			// "timeout=5000" gives 5000. A negative value skips the wait entirely.
			int timeout = 30000;

			String timeoutStr = params.get("timeout");
			try {
				if (StringUtils.isNotEmpty(timeoutStr)) {
					timeout = Integer.parseInt(timeoutStr);
				}
			} catch (NumberFormatException ex) {
				timeout = 30000;
			}
			// The reply must go out before stopServer, because that call blocks through the wait
			// and then exits the process.
			this.writeHtml("Server will shutdown in " + timeout + " millSeconds. ", exchange);
			ServerManager.getManager().stopServer(timeout);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

}
