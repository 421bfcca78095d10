package kd.bos.monitor.auth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

import kd.bos.monitor.util.UrlUtils;

/**
 * Sign-in is not rebuilt: the monitor pages are open, so /monitor/login leads to the node list.
 */
public class LoginHandler implements HttpHandler {

	public static final HttpHandler instance = new LoginHandler();

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		UrlUtils.redirect(exchange, "nodelist");
	}
}
