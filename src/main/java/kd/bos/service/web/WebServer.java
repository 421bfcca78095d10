package kd.bos.service.web;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;

import kd.bos.msgjet.websocket.MsgWebSocketHandler;

/**
 * The web node: runs the webapp of WEB-INF/web.xml (a resource beside this code) in Jetty, on the port
 * of the system property web.port (0: any free port) under the context path web.contextPath, and beside
 * it the message websocket (MsgWebSocketHandler) under /msgwatch.
 */
public class WebServer {

	public static Server start(int port, String contextPath) throws Exception {
		WebAppContext webapp = new WebAppContext();
		webapp.setContextPath(contextPath);
		webapp.setResourceBase(WebServer.class.getResource("/webapp").toExternalForm());
		webapp.setParentLoaderPriority(true);
		ContextHandler msgwatch = new ContextHandler("/msgwatch");
		msgwatch.setHandler(new MsgWebSocketHandler());
		Server server = new Server(port);
		server.setHandler(new ContextHandlerCollection(webapp, msgwatch));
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
