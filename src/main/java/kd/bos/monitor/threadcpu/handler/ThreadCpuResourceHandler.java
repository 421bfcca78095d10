/*
 * Serves the thread CPU page's static files from the classpath under a base path. The part of the
 * request path after the context becomes a "/"-prefixed resource name, any ".." segment gets a
 * 404, and "/" maps to index.html. Known extensions get a UTF-8 content type, and index.html has
 * its {apiUrl} and {title} placeholders filled from the monitor root URL, the configured variables
 * and the query parameters.
 */
package kd.bos.monitor.threadcpu.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Map;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.metric.MetricHandler;
import kd.bos.util.UriQuery;
import kd.bos.monitor.util.UrlUtils;

public class ThreadCpuResourceHandler extends AbstractHttpHandler {
	private final String path;
	private String context;
	private Map<String, String> variables;

	public ThreadCpuResourceHandler(final String path, String context, Map<String, String> variables) {
		super();
		this.path = path;
		this.context = context;
		this.variables = variables;
	}
	@Override
	public void handle0(HttpExchange pExchange) throws IOException {
		URI uri = pExchange.getRequestURI();
		OutputStream os = null;
		
		String httpRootUrl = UrlUtils.getMonitorRootUrl(pExchange);
		if(httpRootUrl.endsWith("/")) {
			httpRootUrl = httpRootUrl.substring(0, httpRootUrl.length()-1);
		}
		Map<String,String> params = UriQuery.toMap(pExchange.getRequestURI().getQuery());
		
		
		String reqPath = uri.getPath();
		// Keeps what follows the first occurrence of context, e.g. context "/threadcpu" and path
		// "/monitor/threadcpu/app.js" give "/app.js".
		int pos = reqPath.indexOf(context);
		reqPath = reqPath.substring(pos + context.length());
		if(!reqPath.startsWith("/")) {
			reqPath = "/" + reqPath;
		}
		// The appended "/" also catches a trailing "..", e.g. "/a/.." becomes "/a/../" and is
		// refused.
		if((reqPath + "/").contains("/../")) {
			pExchange.sendResponseHeaders(404, 0);
			pExchange.close();
			return;
		}
		if("/".equals(reqPath)) {
			reqPath = "/index.html";
		}		
		
		// Resolved through MetricHandler's class, so a path without a leading "/" is relative to
		// that class's package.
		InputStream in = MetricHandler.class
				.getResourceAsStream(path + reqPath);		
		if (in == null) {
			pExchange.sendResponseHeaders(404, 0);
			pExchange.close();
			return;
		}
		// Other extensions get no Content-Type header from this handler.
		if(reqPath.endsWith(".js")) {
			pExchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=UTF-8");
		}else if(reqPath.endsWith(".css")) {
			pExchange.getResponseHeaders().set("Content-Type", "text/css; charset=UTF-8");
		}else if(reqPath.endsWith(".html")) {
			pExchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		}
		byte[] response;
		try {
			response = readBytes(in);
		} finally {
			in.close();
		}
		// Only index.html is rewritten, and the length header is sent afterwards so it matches the
		// final bytes.
		if(reqPath.endsWith("/index.html")) {
			response = replaceIndex(response , httpRootUrl, params );
		}
		pExchange.sendResponseHeaders(200, response.length);
		os = pExchange.getResponseBody();
		os.write(response);
		pExchange.close();
		
		
	}
	/**
	 * Decodes the page as UTF-8 and points {apiUrl} at the root URL plus the apiUrl variable,
	 * wrapped with the proxyurl parameter. A missing title makes replace throw; the exception is
	 * printed and {title} stays in the page.
	 */
	private byte[] replaceIndex(byte[] response, String httpRootUrl, Map<String, String> params) throws UnsupportedEncodingException {
		System.out.println("proxyurl:" + params.get("proxyurl"));
		System.out.println("proxyurl:" + params.get("url"));
		String proxyurl = params.get("proxyurl");
		String title = params.get("title");
		
		String text = new String(response, "UTF-8");
		String apiUrl = UrlUtils.encodeProxy0(httpRootUrl + variables.get("apiUrl"), proxyurl);
		
		text = text.replace("{apiUrl}", apiUrl);
		try {
			text = text.replace("{title}", escapeHtml(title));
		}catch(Exception e) {
			e.printStackTrace();
		}
		return text.getBytes("UTF-8");
		
	}

	// escapes request-supplied text before it is placed into the page
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Copies the stream into memory one byte at a time; the caller closes the input.
	 */
	private byte[] readBytes(InputStream stream) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			int thisLine;
			while ((thisLine = stream.read()) != -1) {

				bos.write(thisLine);
			}
			bos.flush();
			return bos.toByteArray();
		} finally {
			if (bos != null) {

				bos.close();
			}
		}
	}

}
