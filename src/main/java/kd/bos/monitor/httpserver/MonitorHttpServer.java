/*
 * Wraps the JDK HttpServer on a given port with a four-thread pool whose threads are named
 * monitor-http-1, monitor-http-2 and so on. Handlers are mounted by context path with addHandler.
 * start attaches the pool and begins serving, and stop halts the server at once and shuts the pool
 * down.
 */
package kd.bos.monitor.httpserver;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class MonitorHttpServer {

	public static String THREAD_NAME = "monitor-http";
	private HttpServer server;
	private Executor executor;
	private AtomicLong id = new AtomicLong();

	public MonitorHttpServer(int port) throws IOException {
		// A backlog of 0 lets the system choose the default connection queue length.
		server = HttpServer.create(new InetSocketAddress(port), 0);
		executor = Executors.newFixedThreadPool(4, new ThreadFactory() {

			@Override
			public Thread newThread(Runnable runnable) {
				return new Thread(runnable, "monitor-http-" + id.incrementAndGet());
			}
		});
	}

	public void addHandler(String context, HttpHandler handler) {
		// contexts match by prefix here: a servlet mapping "/x/*" is the context "/x/"
		server.createContext(context.endsWith("/*") ? context.substring(0, context.length() - 1) : context, handler);
	}

	public void addHandler(String context, HandlerProvider provider) {
		server.createContext(context, provider.get());
	}

	public void start() throws IOException {
		// The executor has to be set before start, since HttpServer rejects setExecutor once it is
		// started.
		server.setExecutor(executor);
		server.start();
	}

	public void stop() {
		server.stop(0);
		((ExecutorService) executor).shutdown();
	}

}
