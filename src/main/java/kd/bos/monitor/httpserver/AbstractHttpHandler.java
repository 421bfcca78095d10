package kd.bos.monitor.httpserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import kd.bos.monitor.util.ExchangeUtils;

/**
 * Base of the monitor pages: runs handle0 and, when it fails, answers 500 with the stack trace.
 */
public abstract class AbstractHttpHandler implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			handle0(exchange);
		} catch (Throwable t) {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			try {
				write(sw.toString(), "text/plain; charset=UTF-8", 500, exchange);
			} catch (Throwable ignored) {
				// the response was already started
			}
		} finally {
			exchange.close();
		}
	}

	protected abstract void handle0(HttpExchange exchange) throws IOException;

	/**
	 * queryOnly: only the request URI's query; otherwise also a POSTed form body (see
	 * ExchangeUtils.parseParameters), which then can't be read again.
	 */
	protected Map<String, String> getParams(HttpExchange exchange, boolean queryOnly) {
		if (queryOnly) {
			return ExchangeUtils.toMap(exchange.getRequestURI().getRawQuery());
		}
		return ExchangeUtils.parseParameters(exchange);
	}

	protected void writeHtml(String html, HttpExchange exchange) throws IOException {
		write(html, "text/html; charset=UTF-8", 200, exchange);
	}

	protected void writeJson(String json, HttpExchange exchange) throws IOException {
		write(json, "application/json; charset=UTF-8", 200, exchange);
	}

	private void write(String text, String contentType, int code, HttpExchange exchange) throws IOException {
		byte[] bytes = (text == null ? "" : text).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
