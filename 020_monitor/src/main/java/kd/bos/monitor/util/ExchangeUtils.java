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

	private static final String PARAMETERS = "parameters";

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
	 * Parameters of the query and, for a POSTed form, of the body; kept on the exchange so the
	 * body is read once.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> parseParameters(HttpExchange exchange) {
		Object parsed = exchange.getAttribute(PARAMETERS);
		if (parsed instanceof Map) {
			return (Map<String, String>) parsed;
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
		exchange.setAttribute(PARAMETERS, params);
		return params;
	}
}
