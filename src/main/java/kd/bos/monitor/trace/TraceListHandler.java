/*
 * Forwards a trace search. Every query parameter of the incoming request is URL-encoded and
 * appended to the zipkin base URL plus the traces API path. The resulting URL is fetched through
 * TraceSourcePicker, and the text is returned as UTF-8 JSON, or as an empty 500 when the fetch
 * throws.
 */
package kd.bos.monitor.trace;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.util.UriQuery;

public class TraceListHandler extends AbstractHttpHandler {
	private static String zipkinurl=null;
	private static String tracesApi=null;
	
	static{
		//zipkin 后台地址
		zipkinurl = System.getProperty("monitor.zipkin.url");
		tracesApi= System.getProperty("monitor.zipkin.tracesApi","/api/v1/traces?");
	}
	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		
		String reqPath = exchange.getRequestURI().getPath();
		String url = zipkinurl+tracesApi;
		// pass the request's query parameters on to zipkin
		Map<String,String> params = UriQuery.toMap(exchange.getRequestURI().getQuery());
		Iterator<String> it = params.keySet().iterator();
		while(it.hasNext()){
			String key= it.next();
			// The default API path ends with '?', so the first pair is appended without a
			// separator and later ones get '&'; for example, a=1 and b=2 give ...traces?a=1&b=2.
			if(url.endsWith("?")){
				url+= encode(key)+"="+encode(params.get(key));
			}else
				url+= "&"+encode(key)+"="+encode(params.get(key));
		}
		System.out.println(url);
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

	private static String encode(String value) throws IOException {
		// A null value passes through unchanged rather than being encoded.
		return value == null ? null : URLEncoder.encode(value, "UTF-8");
	}

}
