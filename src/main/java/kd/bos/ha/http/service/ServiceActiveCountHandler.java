package kd.bos.ha.http.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.ha.manager.ServerManager;
import kd.bos.monitor.httpserver.AbstractHttpHandler;

/**
 * Answers the number of requests (web, dubbo, mq) still running, e.g. "0".
 */
public class ServiceActiveCountHandler extends AbstractHttpHandler {

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		this.writeHtml(String.valueOf(ServerManager.getManager().getActiveCount()), exchange);
	}
}
