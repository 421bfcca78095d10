package kd.bos.service.web;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web node: runs the webapp of WEB-INF/web.xml (a resource beside this code) in Jetty, on the port
 * of the system property web.port (0: any free port) under the context path web.contextPath.
 */
public class WebServer {

	public static Server start(int port, String contextPath) throws Exception {
		WebAppContext webapp = new WebAppContext();
		webapp.setContextPath(contextPath);
		webapp.setResourceBase(WebServer.class.getResource("/webapp").toExternalForm());
		webapp.setParentLoaderPriority(true);
		Server server = new Server(port);
		server.setHandler(webapp);
		server.start();
		return server;
	}

	public static int getPort(Server server) {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public static void main(String[] args) throws Exception {
		Server server = start(Integer.getInteger("web.port", 8080), System.getProperty("web.contextPath", "/"));
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				server.stop();
			} catch (Exception e) {
				// the JVM ends anyway
			}
		}));
		System.out.println("web node started on port " + getPort(server));
		server.join();
	}
}
