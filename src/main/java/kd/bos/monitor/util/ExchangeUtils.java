package kd.bos.monitor.util;

import com.google.common.io.CharStreams;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import kd.bos.monitor.httpserver.Redirectable;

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
		Map<String, String> params = toMap(exchange.getRequestURI().getRawQuery());
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if ("POST".equalsIgnoreCase(exchange.getRequestMethod()) && contentType != null
				&& contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
			try {
				String body = CharStreams.toString(new InputStreamReader(exchange.getRequestBody(), "UTF-8"));
				params.putAll(toMap(body));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		PARSED.set(new Object[] { exchange, params });
		return params;
	}

	/**
	 * Decoded pairs of a query or form body; a value runs to the next '&', so it may hold '='
	 * (base64 padding).
	 */
	public static Map<String, String> toMap(String query) {
		Map<String, String> params = new HashMap<>();
		if (query == null) {
			return params;
		}
		for (String part : query.split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				try {
					params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"),
							URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
				} catch (UnsupportedEncodingException | IllegalArgumentException e) {
					// a pair that does not decode is left out
				}
			}
		}
		return params;
	}
}
