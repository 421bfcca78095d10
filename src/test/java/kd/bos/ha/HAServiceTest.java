/*
 * Runs HAService and the monitor server in this JVM against a ZooKeeper test config, next to a
 * small Jetty server whose every request passes through ThreadLifeCycleFilter. The
 * /monitor/service pages are then driven over HTTP by get, which returns "status body". The pause
 * test shows that the pause state set through the monitor also decides what the web node answers.
 * The After hook resumes the server so that each test starts out active. The stop test instead
 * launches kd.bos.service.starter.Main in a JVM of its own, waits for its monitor to answer, calls
 * stopservice and expects exit code 0.
 */
package kd.bos.ha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.config.client.ZkTestConfig;
import kd.bos.framework.filter.ThreadLifeCycleFilter;
import kd.bos.ha.manager.ServerManager;
import kd.bos.logging.LogFactory;
import kd.bos.metric.Counter;
import kd.bos.metric.MetricSystem;
import kd.bos.monitor.MonitorServerMain;

/**
 * HAService registers the /monitor/service pages on the monitor server (MONITOR_HTTP_PORT); a
 * pause there makes a web node's ThreadLifeCycleFilter answer 406 until resumed; stopservice ends the program.
 */
public class HAServiceTest {
	private static ZkTestConfig zk;
	private static Server web;
	private static String monitor;
	private static String page;

	@BeforeClass
	public static void setUp() throws Exception {
		// The ZooKeeper namespace and cluster name; the config keys put below are paths under this
		// namespace.
		zk = new ZkTestConfig("/kd-test-016-ha-service", "c1");
		// Gets a freshly chosen free port. The monitor URL further down reads it back from the
		// system properties, where the global config puts it.
		zk.put("config/common/prop/MONITOR_HTTP_PORT", String.valueOf(freePort()));
		// A root level of WARN keeps the test output short.
		zk.put("config/common/prop/log.config", "<configuration><appender name=\"STDOUT\" class=\"ch.qos.logback.core.ConsoleAppender\">"
				+ "<encoder><pattern>%level %logger %msg%n</pattern></encoder></appender><root level=\"WARN\"><appender-ref ref=\"STDOUT\"/></root></configuration>");
		zk.put("config/app1/prop/test.016.app", "a");
		// Makes this config the global one for app "app1". This happens before the logging, metric
		// and HA calls below read any configuration.
		zk.useAsGlobal("app1");
		LogFactory.getLog(HAServiceTest.class);
		// two messages in work, as RabbitConsumer counts them
		Counter consumers = MetricSystem.counter("kd.metrics.mq.consumer.activeConsumers");
		// Two increments are where the "2" comes from in the serviceactivecount answer and in "mq
		// activing: 2".
		consumers.inc();
		consumers.inc();

		new HAService().start();
		MonitorServerMain.start();
		monitor = "http://127.0.0.1:" + System.getProperty("MONITOR_HTTP_PORT") + "/monitor/service/";

		// Port 0 lets the system pick the port; the real port is read from the connector once the
		// server has started.
		web = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		// The filter covers every request, so the pause state alone decides whether /page reaches
		// the servlet.
		context.addFilter(ThreadLifeCycleFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		// The servlet answers "served" to any GET, so "200 served" means the filter let the
		// request through.
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.getWriter().print("served");
			}
		}), "/*");
		web.setHandler(context);
		web.start();
		page = "http://127.0.0.1:" + ((ServerConnector) web.getConnectors()[0]).getLocalPort() + "/page";
	}

	@AfterClass
	public static void tearDown() throws Exception {
		web.stop();
		MonitorServerMain.stop();
		zk.close();
	}

	@After
	public void resume() {
		// Runs even when a test fails midway, so a failed pause test cannot leave the next test
		// facing a paused server.
		ServerManager.getManager().resumeServer();
	}

	@Test
	public void answersStatusActiveCountAndHealth() throws Exception {
		// Status 200, with a body of 2: the two active consumers counted in setUp.
		assertEquals("200 2", get(monitor + "serviceactivecount"));
		String status = get(monitor + "servicestatus");
		assertTrue(status, status.startsWith("200  service(dubbo,mq,jetty) have paused status: active<br/>"));
		// a node without web tier has no servlet request counter
		assertTrue(status, status.contains("web request activing: null<br/>") && status.contains("mq activing: 2<br/>"));
		assertEquals("200 false", get(monitor + "serviceispaused"));
		assertTrue(get(monitor + "healthcheck").startsWith("200 canResponse:true<br/>healthValue:"));
		assertEquals("200 canResponse:true", get(monitor + "healthcheckk8s"));
	}

	@Test
	public void pauseMakesTheWebNodeAnswer406UntilResumed() throws Exception {
		assertEquals("200 served", get(page));

		// pauseservice answers with the same status page as servicestatus, now reading "paused".
		assertTrue(get(monitor + "pauseservice").startsWith("200  service(dubbo,mq,jetty) have paused status: paused<br/>"));
		assertEquals("200 true", get(monitor + "serviceispaused"));
		assertTrue(get(monitor + "servicestatus").contains("paused status: paused"));
		// Only the status code is checked; the 406 body comes from the filter.
		assertTrue(get(page).startsWith("406 "));
		// paused on purpose: not ready
		assertEquals("421 ERROR:service is Paused", get(monitor + "healthcheckk8s?checktype=readiness"));

		assertTrue(get(monitor + "resumeservice").startsWith("200  service(dubbo,mq,jetty) have paused status: active"));
		assertEquals("200 false", get(monitor + "serviceispaused"));
		assertEquals("200 served", get(page));
	}

	/**
	 * The program (kd.bos.service.starter.Main) in a JVM of its own, as its node would run: stopservice
	 * answers, then the node stops its services and exits.
	 */
	@Test
	public void stopserviceEndsTheProgram() throws Exception {
		// The child node gets its own free ports and its own ZooKeeper namespace, so it does not
		// collide with the monitor server already running in this JVM.
		int port = freePort();
		File out = File.createTempFile("kd-test-016-ha-stop", ".log");
		try (ZkTestConfig node = new ZkTestConfig("/kd-test-016-ha-stop", "c1")) {
			node.put("config/common/prop/log.config", "<configuration><appender name=\"STDOUT\" class=\"ch.qos.logback.core.ConsoleAppender\">"
					+ "<encoder><pattern>%level %logger %msg%n</pattern></encoder></appender><root level=\"INFO\"><appender-ref ref=\"STDOUT\"/></root></configuration>");
			node.put("config/common/prop/MONITOR_HTTP_PORT", String.valueOf(port));
			node.put("config/common/prop/JMX_HTTP_PORT", String.valueOf(freePort()));
			node.put("config/app1/prop/test.016.app", "a");
			List<String> command = new ArrayList<>();
			command.add(System.getProperty("java.home") + "/bin/java");
			// Only the --add-opens flags of this JVM are copied, so the child gets the same module
			// access without the other launch options.
			for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
				if (arg.startsWith("--add-opens")) {
					command.add(arg);
				}
			}
			// The child finds its config in the same ZooKeeper, under the stop namespace, as app1
			// of cluster c1.
			command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), "-DconfigUrl=" + ZkTestConfig.ZOOKEEPER
					+ "/kd-test-016-ha-stop", "-DclusterName=c1", "-DappName=app1", "kd.bos.service.starter.Main"));
			// Standard error is merged into the log file, so the failure messages below can show
			// everything the node printed.
			Process program = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
			try {
				String url = "http://127.0.0.1:" + port + "/monitor/service/";
				long end = System.currentTimeMillis() + 60000;
				String paused = "";
				// Checks every 500 ms until serviceispaused answers 200, the process dies, or 60 s
				// pass. Connection errors while the node is still starting are ignored and
				// retried. If the process exits early, paused stays empty and the assertion below
				// prints the log.
				while (!paused.startsWith("200") && program.isAlive() && System.currentTimeMillis() < end) {
					Thread.sleep(500);
					try {
						paused = get(url + "serviceispaused");
					} catch (IOException notYet) {
					}
				}
				assertEquals(log(out), "200 false", paused);
				// The 1000 ms timeout appears in the answer text; after that the node has 30 s to
				// exit.
				assertEquals("200 Server will shutdown in 1000 millSeconds. ", get(url + "stopservice?timeout=1000"));
				assertTrue(log(out), program.waitFor(30, TimeUnit.SECONDS));
				assertEquals(0, program.exitValue());
			} finally {
				// Ends the process if it is still running, so a failed test does not leave a stray
				// JVM behind; a process that has already exited is unaffected.
				program.destroyForcibly();
			}
		} finally {
			out.delete();
		}
	}

	/**
	 * Reads the whole log as UTF-8, for use as an assertion message.
	 */
	private static String log(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * "status body"
	 */
	private static String get(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			int code = conn.getResponseCode();
			// Codes of 400 and above are read from the error stream, which can be null, and then
			// the body is empty. For example, a paused readiness check yields "421 ERROR:service
			// is Paused".
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				in.close();
			}
			return code + " " + new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Binds port 0 to learn a free port and releases it at once; the port is only free at that
	 * moment.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
