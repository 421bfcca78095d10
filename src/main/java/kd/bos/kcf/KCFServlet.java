/*
 * Servlet that routes each GET or POST to a KCF service type. init registers the routes from the
 * route_path parameter with KCFRouter. process wraps each request, asks the router for the
 * service, runs it, turns any throwable into an error response and always ends the response.
 */
package kd.bos.kcf;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.exception.KDException;
import kd.bos.kcf.message.HttpMethod;
import kd.bos.kcf.message.KRequest;
import kd.bos.kcf.message.KResponse;
import kd.bos.kcf.router.KCFRouter;

/**
 * KCF entry servlet. The init parameter route_path registers routes as
 * "expression:serviceClass;expression:serviceClass;"; each request is routed to its service type,
 * and failures are written as failed results.
 */
public class KCFServlet extends HttpServlet {

	private static final long serialVersionUID = -6602452386402167233L;

	public static final String ROUTE_PATH = "route_path";

	private KCFConfig config;

	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
		this.config = new KCFConfig(servletConfig);
		String routes = servletConfig.getInitParameter(ROUTE_PATH);
		if (routes == null) {
			return;
		}
		// Entries that are blank after trimming, such as " " between two semicolons, are skipped.
		for (String route : routes.split(";")) {
			route = route.trim();
			if (route.length() == 0) {
				continue;
			}
			// Splitting at the last colon lets the expression itself contain colons:
			// "a:b:com.x.Svc" gives expression "a:b" and class "com.x.Svc".
			int p = route.lastIndexOf(':');
			try {
				KCFRouter.register(route.substring(0, p).trim(), Class.forName(route.substring(p + 1).trim()));
			} catch (ClassNotFoundException e) {
				// A missing class aborts init with a ServletException, and any routes registered
				// before it stay registered with KCFRouter.
				throw new ServletException("KCF service type not found: " + route, e);
			}
		}
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) {
		process(req, resp, HttpMethod.Get);
	}

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) {
		process(req, resp, HttpMethod.Post);
	}

	private void process(HttpServletRequest req, HttpServletResponse resp, HttpMethod method) {
		KRequest kreq = new KRequest(req, method);
		KResponse kresp = new KResponse(resp, kreq);
		try {
			// Building the context inside the try sends its failures to the same error handling as
			// the service's own failures.
			ServiceContext ctx = new ServiceContext(kreq, kresp, config);
			KCFRouter.routeTo(ctx).service(ctx);
		} catch (KCFException e) {
			kresp.error(e);
		} catch (KDException e) {
			kresp.error(e);
		} catch (Throwable e) {
			kresp.unhanldeError(e);
		} finally {
			// end runs on every path, success or failure.
			kresp.end();
		}
	}
}
