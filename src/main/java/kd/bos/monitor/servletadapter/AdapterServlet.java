/*
 * Lets an HttpHandler written for the JDK HTTP server run inside a servlet container by wrapping
 * each request and response in an exchange object.
 */
package kd.bos.monitor.servletadapter;

import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Mounts a monitor HttpHandler in a servlet container through ServletExchangeImpl.
 */
public class AdapterServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Marked transient, so it is skipped when the servlet is serialized and is null after
	 * deserialization.
	 */
	private final transient HttpHandler handler;

	public AdapterServlet(HttpHandler handler) {
		this.handler = handler;
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		ServletExchangeImpl exchange = new ServletExchangeImpl(request, response);
		try {
			handler.handle(exchange);
		} finally {
			// close is in a finally block, so it runs whether the handler returns or throws.
			exchange.close();
		}
	}
}
