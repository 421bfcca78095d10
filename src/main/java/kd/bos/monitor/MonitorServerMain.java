package kd.bos.monitor;

import java.io.IOException;

import kd.bos.monitor.config.MonitorConfig;
import kd.bos.monitor.httpserver.MonitorHttpServer;
import kd.bos.monitor.httpserver.MonitorInstaller;
import kd.bos.monitor.postfunction.PostFunctionLoader;

/**
 * Starts the monitor HTTP server on MONITOR_HTTP_PORT with every monitor page, then the post
 * functions. Without a port nothing is started.
 */
public class MonitorServerMain {

	private static MonitorHttpServer server;

	public static synchronized void start() throws IOException {
		String port = MonitorConfig.getMonitorPort();
		if (server != null || port == null) {
			return;
		}
		MonitorHttpServer httpServer = new MonitorHttpServer(Integer.parseInt(port.trim()));
		MonitorInstaller.install(httpServer);
		httpServer.start();
		server = httpServer;
		new PostFunctionLoader().process();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}
}
