/*
 * Pauses or resumes the node through ServerManager, as chosen by the flag fixed at construction.
 * It then replies with an HTML page giving the new paused state and the active web, dubbo and mq
 * counts.
 */
package kd.bos.ha.http.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.ha.manager.ServerManager;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.util.ExchangeUtils;

public class PauseServiceHandler extends AbstractHttpHandler {

	private final boolean paused;

	public PauseServiceHandler(boolean paused) {
		this.paused = paused;
	}

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		try {
			ExchangeUtils.parseParameters(exchange);

			if (paused) {
				ServerManager.getManager().pauseServer();
			} else {
				ServerManager.getManager().resumeServer();
			}

			StringBuffer sb = new StringBuffer();
			// The paused/active word comes from this handler's flag, not from a read back of the
			// Instance field.
			sb.append(" service(dubbo,mq,jetty) have paused status: " + (paused ? "paused" : "active") + "<br/>")
					.append(ServerManager.getManager().getActiveStatus());
			this.writeHtml(sb.toString(), exchange);
		} catch (Exception e) {
			// Failures are written into the HTML reply instead of being thrown to the base
			// handler.
			this.writeHtml("service pause/resume failed: " + e.getMessage(), exchange);
		}
	}
}
