/*
 * Builds absolute URLs for the monitor pages from an incoming exchange. Each public builder starts
 * from getFullHostUrl, which uses the monitor.urlcontext property when it is set and otherwise
 * assembles the protocol, the Host header and an optional context header. A leading /ierp segment
 * of the request URI is stripped so the monitor root sits beside it. The encodeProxy methods wrap
 * a URI as the url query parameter of a proxy address.
 */
package kd.bos.monitor.util;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlUtils {

	public static String getMonitorRootUrl(HttpExchange exchange) {
		String url = exchange.getRequestURI().toString();
		//ierp uri => root/ierp
		if(url.startsWith("/ierp")){
			url = url.substring("/ierp".length());
		}
		int pos = url.indexOf("/monitor");
		// Keeps everything before /monitor, so /ierp/app/monitor/x becomes /app/; if /monitor is
		// absent, indexOf returns -1 and substring throws.
		url = url.substring(0, pos) + "/";
		return  getFullHostUrl(exchange)+url;
	}
	
	public static String getMonitorUriContext(HttpExchange exchange) {
		String url = exchange.getRequestURI().toString();
		if(url.startsWith("/ierp")){
			return "/ierp";
		}
		return "";
	}
	
	/**
	 *  ../../xxxx/monitor/
	 */
	public static String getMonitorContext(HttpExchange exchange) {
		return getMonitorRootUrl(exchange)+"monitor/";
	}

	public static void redirect(HttpExchange exchange, String path) throws IOException {
		String url = getMonitorContext(exchange) + path;
		ExchangeUtils.redirect(exchange, url);
	}
	
	public static String getContext(HttpExchange exchange){
		String url = getFullHostUrl(exchange);
		String context = exchange.getRequestURI().getPath();
		//ierp uri => root/ierp
		if(context.startsWith("/ierp")){
			context = context.substring("/ierp".length());
		}
		
		return url +context;
	}

	private static String getFullHostUrl(HttpExchange exchange) {
		String url = System.getProperty("monitor.urlcontext");
		if(url!=null)
			return url;
		
		String host = exchange.getRequestHeaders().getFirst("host"); // host:port
		String context = exchange.getRequestHeaders().getFirst("context");
		String protocol=null;
		String s = exchange.getRequestHeaders().getFirst("https");//获取外部负载的协议，
		boolean https =false;
		if(s!=null){
			// An https header from the load balancer takes precedence, and only the value 1 means
			// https; without that header, the exchange's protocol string is checked instead.
			https= "1".equals(s);
		}else
			https = exchange.getProtocol().toLowerCase().contains("https");
		protocol = https?"https":"http";
		 
		
		url = protocol + "://" + host;// http://host:port
		
		if(context!=null){
			if(context.startsWith("/"))
				url+=context;
			else 
				url+="/"+context;
		}
		return url;
	}

	//page-> proxy(server) ->uri
	public static String encodeProxy(String uri, String proxyurl) {
		
		if(proxyurl == null)
			return uri;
		try {
			String url = URLEncoder.encode(uri, "UTF-8");
			url = proxyurl + "?url=" + url;
			return url;
		} catch (UnsupportedEncodingException ex) {
			return "";
		}
	}
	
	public static String encodeProxy0(String uri, String proxyurl) {
		
		if(proxyurl ==null)
			return uri;
		// Works like encodeProxy but targets the proxy address with 0 appended, so /proxy becomes
		// /proxy0?url=...
		proxyurl = proxyurl +"0";
		try {
			String url = URLEncoder.encode(uri, "UTF-8");
			url = proxyurl + "?url=" + url;
			return url;
		} catch (UnsupportedEncodingException ex) {
			return "";
		}
	}
}
