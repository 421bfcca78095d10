/*
 * Builds in-memory trace spans for outgoing calls made through Apache HttpClient, Axis and jsoup.
 * Each overload names the span after the client library and the call, and tags it with the target
 * URL when one is known. It returns the span in a one-element AutoCloseable array so the caller
 * can close it when the call ends.
 */
package kd.bos.trace.instrument;

import java.net.URL;

import kd.bos.trace.tracer.MemSpanTrace;

import org.apache.axis.MessageContext;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HttpContext;
import org.jsoup.Connection;

/**
 * 统一调用 Instrument 的入口.
 *
 */
public class InstrumentFactory {
	public static AutoCloseable[] getInstruments(String type, String method, HttpHost target, HttpRequest request, HttpContext context) {
		String uri = "";
		if (request != null) {
			// For an HttpRequestBase the request's own verb, such as GET, replaces the method
			// argument; other requests keep the name passed in.
			if (request instanceof HttpRequestBase)
				method = ((HttpRequestBase) request).getMethod();
			uri = request.getRequestLine().getUri();
		}
		MemSpanTrace span = MemSpanTrace.create("HttpClient", method);
		span.addTag("url", uri);
		return new AutoCloseable[]{span};
	}
	
	public static AutoCloseable[] getInstruments(String type, String method, MessageContext context) {
		MemSpanTrace span = MemSpanTrace.create("AxisClient", "invoke");
		String uri = "";
		// Without a context the span gets no url tag.
		if (null != context) {
			uri = (String)context.getProperty("transport.url");
			span.addTag("url", uri);
		}
		return new AutoCloseable[]{span};
	}

	public static AutoCloseable[] getInstruments(String type, Connection.Request req) {
		String methodStr = "execute";
		String urlStr = "none";
		// A null request yields a span named execute with no url tag, while a request without a
		// URL is tagged with the text null.
		if (null != req) {
			Connection.Method m = req.method();
			methodStr = m.name();
			URL url = req.url();
			urlStr = url == null ? "null" : url.toString();
		}
		MemSpanTrace span = MemSpanTrace.create("jsoup", methodStr);
		if (null != req) {
			span.addTag("url", urlStr);
		}
		return new AutoCloseable[]{span};
	}
}
