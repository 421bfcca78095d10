/*
 * Answers every GET by redirecting to the monitor.url system property, or to /monitor/ when that
 * property is unset.
 */
package kd.bos.service.webserver.servlet.resource;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResourceServlet extends HttpServlet {

	private static final long serialVersionUID = 3352668945635618151L;

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		String url = System.getProperty("monitor.url");
		if (url == null)
			url = "/monitor/";
		// The target is read on each request, so a property changed at runtime takes effect on the
		// next call.
		response.sendRedirect(url);
	}
}
