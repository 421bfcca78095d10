/*
 * Fetches span names from zipkin. It builds the base URL plus the spans API path, adds an optional
 * serviceName query value copied from the request after URL-encoding, fetches that through
 * TraceSourcePicker and returns the text as UTF-8 JSON, or an empty 500 if the fetch throws.
 */
package kd.bos.monitor.trace;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Map;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.util.UriQuery;

/**
 * 适用于从 zipkin v1服务端获取数据
 *
 */
public class TraceSpanHandler extends AbstractHttpHandler {
	

	private static String zipkinurl=null;
	private static String spansApi=null;
	
	static{
		//zipkin 后台地址
		zipkinurl = System.getProperty("monitor.zipkin.url");
		spansApi= System.getProperty("monitor.zipkin.spansApi","/api/v1/spans");
	}
	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		
		String reqPath = exchange.getRequestURI().getPath();
		int lastindex = reqPath.lastIndexOf("/");
		String traceId = reqPath.substring(lastindex+1);
		String url = zipkinurl+spansApi;
		String tracestr = null;
		Map<String,String> params = UriQuery.toMap(exchange.getRequestURI().getQuery());
		// Only serviceName is forwarded and other query parameters are dropped; without it, the
		// spans path is called with no query string.
		if(params.get("serviceName")!=null){
			url= url + "?serviceName="+URLEncoder.encode(params.get("serviceName"), "UTF-8");
		}
		try {
			tracestr = TraceSourcePicker.get(url);
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
			// Returning here keeps a body from being written after the 500 headers have been sent.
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
