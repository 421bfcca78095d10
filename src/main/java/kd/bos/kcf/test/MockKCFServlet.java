/*
 * Drives a KCFServlet through MockServlet's mocked request and response with JSON content types,
 * routing /kcf/{formId}/{operationId} to kd.bos.web.api.ApiServiceType.
 */
package kd.bos.kcf.test;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.kcf.KCFServlet;

public class MockKCFServlet extends MockServlet {
	public MockKCFServlet(){
		this.setInitParameter("route_path", "/kcf/{formId}/{operationId}:kd.bos.web.api.ApiServiceType;");
		this.setRequestContentType("application/json");
		this.setResponseContentType("application/json");
		}
	@Override
	protected void executeTestCase(ServletContext ctx, ServletConfig cfg, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		KCFServlet instance = new KCFServlet();
		// The mocked config expects exactly one route_path lookup, and MockServlet's verify checks
		// that after this method returns.
		instance.init(cfg);
		instance.doGet(request, response);

	}
}
