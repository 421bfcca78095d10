/*
 * handle0 maps the request path to a class-path resource under path. writeResource, which
 * TraceHandler also uses, loads that resource and sends it with a content type chosen by its
 * extension. Each file is read whole into memory before the headers are sent, so its exact length
 * is known.
 */
package kd.bos.monitor.trace;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import kd.bos.monitor.httpserver.AbstractHttpHandler;

/**
 * Serves the trace pages (static files under path) for requests below context; "/" is
 * index.html, in which each {name} of variables is filled in.
 */
public class TraceResourceHandler extends AbstractHttpHandler {

	private final String path;
	private final String context;
	private final Map<String, String> variables;

	public TraceResourceHandler(String path, String context, Map<String, String> variables) {
		this.path = path;
		this.context = context;
		this.variables = variables;
	}

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		String reqPath = exchange.getRequestURI().getPath();
		int pos = reqPath.indexOf(context);
		// The resource path is everything after the first occurrence of context, and a request
		// without context gets index.html. For example, with context "/tc", the path
		// "/monitor/tc/app.js" becomes "/app.js".
		reqPath = pos < 0 ? "/" : reqPath.substring(pos + context.length());
		if (!reqPath.startsWith("/")) {
			reqPath = "/" + reqPath;
		}
		// Backslashes count as separators, and a "/" is appended so that a trailing ".." segment
		// is also caught. For example, "/a/.." becomes "/a/../" and is answered with 404.
		if ((reqPath + "/").replace('\\', '/').contains("/../")) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		if ("/".equals(reqPath)) {
			reqPath = "/index.html";
		}
		writeResource(exchange, path + reqPath, variables);
	}

	static void writeResource(HttpExchange exchange, String resource, Map<String, String> variables)
			throws IOException {
		// A resource name starting with "/" is looked up from the class-path root. A missing file
		// gets a 404 with no body.
		InputStream in = TraceResourceHandler.class.getResourceAsStream(resource);
		if (in == null) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		byte[] response;
		try {
			response = ByteStreams.toByteArray(in);
		} finally {
			in.close();
		}
		// Files with other extensions are sent without a Content-Type header.
		if (resource.endsWith(".js")) {
			exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=UTF-8");
		} else if (resource.endsWith(".css")) {
			exchange.getResponseHeaders().set("Content-Type", "text/css; charset=UTF-8");
		} else if (resource.endsWith(".html")) {
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			// Placeholders are filled only in .html files. Each {key} is replaced as literal text,
			// not as a regex, and a {key} with no entry in variables stays as it is.
			if (variables != null && !variables.isEmpty()) {
				String text = new String(response, "UTF-8");
				for (Map.Entry<String, String> e : variables.entrySet()) {
					text = text.replace("{" + e.getKey() + "}", e.getValue());
				}
				response = text.getBytes("UTF-8");
			}
		}
		// The length sent is that of the bytes after substitution, which can differ from the file
		// size.
		exchange.sendResponseHeaders(200, response.length);
		exchange.getResponseBody().write(response);
	}
}
