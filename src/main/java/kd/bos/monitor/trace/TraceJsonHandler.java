/*
 * Relays a single trace lookup. It takes the last segment of the request path as a trace id and
 * appends it, URL-encoded, to the zipkin base URL plus the trace API path. It fetches that URL
 * through TraceSourcePicker and writes the returned text back as a UTF-8 JSON response, or sends
 * an empty 500 if the fetch throws.
 */
package kd.bos.monitor.trace;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

import kd.bos.monitor.httpserver.AbstractHttpHandler;

/**
 * zipkin 接口，用于获取跟踪详细数据，通常为json文本
 */
public class TraceJsonHandler extends AbstractHttpHandler {
	
	private static String zipkinurl=null;
	private static String traceApi=null;
	
	static{
		//zipkin 后台地址
		zipkinurl = System.getProperty("monitor.zipkin.url");
		// Defaults to the v1 trace endpoint, and its trailing slash lets the encoded id be
		// appended directly.
		traceApi= System.getProperty("monitor.zipkin.traceApi","/api/v1/trace/");
	}
	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		
		String reqPath = exchange.getRequestURI().getPath();
		// the trace id is the last path segment
		int lastindex = reqPath.lastIndexOf("/");
		String traceId = reqPath.substring(lastindex+1);
		String url = zipkinurl+traceApi+URLEncoder.encode(traceId, "UTF-8");
		String tracestr = null;
		try {
			tracestr = TraceSourcePicker.get(url);
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
			return;
		}
		OutputStream os = null;
		byte[] response = tracestr.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, response.length);
		os = exchange.getResponseBody();
		os.write(response);
	
		exchange.close();
	}

}
