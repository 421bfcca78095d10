package kd.bos.monitor.trace;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.monitor.httpserver.AbstractHttpHandler;

/**
 * /monitor/tc/traces/&lt;traceId&gt;: the trace page (index.html under path), which reads the
 * trace id from its own url.
 */
public class TraceHandler extends AbstractHttpHandler {

	private final String path;

	public TraceHandler(String path) {
		this.path = path;
	}

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		TraceResourceHandler.writeResource(exchange, path + "/index.html", null);
	}
}
