package kd.bos.monitor.util;

import com.google.common.io.CharStreams;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import kd.bos.monitor.httpserver.Redirectable;
import kd.bos.util.UriQuery;

public class ExchangeUtils {

	/** The exchange last parsed on this thread and its parameters (the JDK server's attributes are shared by a context's requests). */
	private static final ThreadLocal<Object[]> PARSED = new ThreadLocal<>();

	public static void redirect(HttpExchange exchange, String url) throws IOException {
		if (exchange instanceof Redirectable) {
			((Redirectable) exchange).sendRedirect(url);
			return;
		}
		exchange.getResponseHeaders().set("Location", url);
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	/**
	 * Parameters of the query and, for a POSTed form, of the body; kept for the exchange so the
	 * body is read once.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> parseParameters(HttpExchange exchange) {
		Object[] parsed = PARSED.get();
		if (parsed != null && parsed[0] == exchange) {
			return (Map<String, String>) parsed[1];
		}
		Map<String, String> params = new HashMap<>(UriQuery.toMap(exchange.getRequestURI().getRawQuery()));
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if ("POST".equalsIgnoreCase(exchange.getRequestMethod()) && contentType != null
				&& contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
			try {
				String body = CharStreams.toString(new InputStreamReader(exchange.getRequestBody(), "UTF-8"));
				params.putAll(UriQuery.toMap(body));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		PARSED.set(new Object[] { exchange, params });
		return params;
	}
}
