/*
 * Servlet filter that brackets each request passing through it with ThreadLifeCycleManager.start
 * and end, and the finally block runs end even when the chain throws. While the monitor has paused
 * the instance and the response is a Jetty Response, the request gets error 406 instead of
 * reaching the chain; other response types pass through.
 */
package kd.bos.framework.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import kd.bos.instance.Instance;
import kd.bos.thread.ThreadLifeCycleManager;

import org.eclipse.jetty.server.Response;

public class ThreadLifeCycleFilter implements Filter {

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		try {
			ThreadLifeCycleManager.start();
			// monitor主动暂停业务时，返回错误
			if ((Instance.isPausedServiceByMonitor()) && ((response instanceof Response))) {
				((Response) response).sendError(406, "service is paused by monitor");
			} else {
				chain.doFilter(request, response);
			}
		} finally {
			ThreadLifeCycleManager.end();
		}
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

}
